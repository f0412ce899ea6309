/*
 * Stand-in for the VK SDK's VKCallback (VK sign-in, not rebuilt here): the answer to a login
 * handed back through VKSdk.onActivityResult.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
    void onResult(RESULT res);

    void onError(VKError error);
}
