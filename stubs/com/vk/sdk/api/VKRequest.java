/*
 * Stand-in for the VK SDK's VKRequest (VK API, not rebuilt here). There is no VK server: a request
 * is answered, on the main thread, from VKRequest.answers, which the stand-in's caller fills per
 * method name ("users.get", ...): a JSONObject is the response's JSON, a VKError the failure.
 * A method nobody answers fails with a VKError. Each executed request is kept in VKRequest.sent.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VKRequest {

    public enum VKProgressType { Download, Upload }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }

        public void onError(VKError error) {
        }

        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }
    }

    /** Method name -> JSONObject (the response) or VKError; filled by the caller of the stand-in. */
    public static final Map<String, Object> answers = new HashMap<String, Object>();
    /** Every executed request, oldest first. */
    public static final List<VKRequest> sent = new ArrayList<VKRequest>();

    public final String methodName;
    public final VKParameters parameters;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        sent.add(this);
        final Object answer = answers.get(methodName);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer instanceof JSONObject) {
                    listener.onComplete(new VKResponse((JSONObject) answer));
                } else if (answer instanceof VKError) {
                    listener.onError((VKError) answer);
                } else {
                    listener.onError(new VKError(VKError.VK_API_ERROR, "no answer for " + methodName));
                }
            }
        });
    }

    @Override
    public String toString() {
        return "VKRequest " + methodName + " " + parameters;
    }
}
