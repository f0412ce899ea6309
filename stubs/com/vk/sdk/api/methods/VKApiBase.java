/*
 * Stand-in for the VK SDK's VKApiBase (VK API, not rebuilt here): builds the request
 * "<group>.<method>" of a method group.
 */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public abstract class VKApiBase {

    protected abstract String getMethodsGroup();

    protected VKRequest prepareRequest(String methodName, VKParameters parameters) {
        return new VKRequest(getMethodsGroup() + "." + methodName, parameters);
    }
}
