/* Stand-in for the Facebook SDK's GraphResponse: the answer to one Graph API request, or its error. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final String mRawResponse;
    private final JSONObject mJSONObject;
    private final FacebookRequestError mError;

    GraphResponse(String rawResponse, JSONObject jsonObject, FacebookRequestError error) {
        mRawResponse = rawResponse;
        mJSONObject = jsonObject;
        mError = error;
    }

    public String getRawResponse() {
        return mRawResponse;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return mError;
    }
}
