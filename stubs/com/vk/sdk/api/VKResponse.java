/*
 * Stand-in for the VK SDK's VKResponse (VK API, not rebuilt here): the JSON that answered a request.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    public final JSONObject json;

    public VKResponse(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return String.valueOf(json);
    }
}
