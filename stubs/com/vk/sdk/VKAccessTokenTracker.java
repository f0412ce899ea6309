/*
 * Stand-in for the VK SDK's VKAccessTokenTracker (VK sign-in, not rebuilt here): once tracking,
 * it hears each change of VKAccessToken.currentToken() made by VKSdk.
 */
package com.vk.sdk;

public abstract class VKAccessTokenTracker {

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        if (!VKSdk.sTrackers.contains(this)) {
            VKSdk.sTrackers.add(this);
        }
    }
}
