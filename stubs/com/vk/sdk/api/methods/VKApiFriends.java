/*
 * Stand-in for the VK SDK's VKApiFriends (VK API, not rebuilt here): the request friends.get.
 */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiFriends extends VKApiBase {

    @Override
    protected String getMethodsGroup() {
        return "friends";
    }

    public VKRequest get(VKParameters parameters) {
        return prepareRequest("get", parameters);
    }
}
