/*
 * Stand-in for the VK SDK's VKResponse (VK API, not rebuilt here): the JSON that answered a request.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    public final VKRequest request;
    public final JSONObject json;

    public VKResponse(VKRequest request, JSONObject json) {
        this.request = request;
        this.json = json;
    }

    @Override
    public String toString() {
        return String.valueOf(json);
    }
}
