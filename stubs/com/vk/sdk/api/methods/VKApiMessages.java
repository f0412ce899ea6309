/*
 * Stand-in for the VK SDK's VKApiMessages (VK API, not rebuilt here): the "messages" group, whose
 * requests a subclass builds with prepareRequest.
 */
package com.vk.sdk.api.methods;

public class VKApiMessages extends VKApiBase {

    @Override
    protected String getMethodsGroup() {
        return "messages";
    }
}
