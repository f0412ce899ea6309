/*
 * Stand-in for the Facebook SDK's GraphRequest: one Graph API call. There is no Facebook server
 * here: the answer comes from GraphRequest.server, which a test or an example fills; without it
 * every request fails as the real one does when offline. A JSON answer holding "error" is an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    /** Answers a request with the JSON text of the reply; may throw to fail it. */
    public interface Server {
        String answer(GraphRequest request) throws Exception;
    }

    public static volatile Server server;

    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mGraphPath = graphPath;
        mParameters = parameters == null ? new Bundle() : parameters;
        mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        mCallback = callback;
    }

    public String getGraphPath() {
        return mGraphPath;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public HttpMethod getHttpMethod() {
        return mHttpMethod;
    }

    /** Runs the request and calls back on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        Server current = server;
        if (current == null) {
            return new GraphResponse(null, null, new FacebookRequestError("No connection to graph.facebook.com"));
        }
        String raw = null;
        try {
            raw = current.answer(this);
            JSONObject json = new JSONObject(raw);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(raw, json, new FacebookRequestError(error.optString("message", error.toString())));
            }
            return new GraphResponse(raw, json, null);
        } catch (Exception e) {
            return new GraphResponse(raw, null, new FacebookRequestError(e.toString()));
        }
    }
}
