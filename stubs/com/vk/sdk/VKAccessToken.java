/*
 * Stand-in for the VK SDK's VKAccessToken (VK sign-in, not rebuilt here): the token that a login
 * handed back; it lives in memory until VKSdk.logout.
 */
package com.vk.sdk;

public class VKAccessToken {

    public String accessToken;
    public String userId;
    /** Seconds the token lives from its creation; 0 means it does not expire. */
    public int expiresIn;
    public long created = System.currentTimeMillis();

    static VKAccessToken sCurrent;

    public static VKAccessToken currentToken() {
        return sCurrent;
    }

    public boolean isExpired() {
        return expiresIn > 0 && created + expiresIn * 1000L < System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "VKAccessToken{userId=" + userId + ", expiresIn=" + expiresIn + "}";
    }
}
