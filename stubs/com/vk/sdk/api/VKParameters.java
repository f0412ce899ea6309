/*
 * Stand-in for the VK SDK's VKParameters (VK API, not rebuilt here): the parameters of one API request.
 */
package com.vk.sdk.api;

import java.util.HashMap;
import java.util.Map;

public class VKParameters extends HashMap<String, Object> {

    public VKParameters() {
    }

    public VKParameters(Map<String, Object> from) {
        super(from);
    }

    /** Pairs of key and value, e.g. from("fields", "id"). */
    public static VKParameters from(Object... keysAndValues) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            parameters.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return parameters;
    }
}
