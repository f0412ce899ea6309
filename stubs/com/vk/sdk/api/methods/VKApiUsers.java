/*
 * Stand-in for the VK SDK's VKApiUsers (VK API, not rebuilt here): the request users.get.
 */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiUsers extends VKApiBase {

    @Override
    protected String getMethodsGroup() {
        return "users";
    }

    public VKRequest get(VKParameters parameters) {
        return prepareRequest("get", parameters);
    }
}
