/*
 * Stand-in for the VK SDK's VKApi (VK API, not rebuilt here): the method groups ShareVK asks.
 */
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiFriends;
import com.vk.sdk.api.methods.VKApiUsers;

public class VKApi {

    public static VKApiUsers users() {
        return new VKApiUsers();
    }

    public static VKApiFriends friends() {
        return new VKApiFriends();
    }
}
