/* Stand-in for the Facebook SDK's FacebookRequestError: why a Graph API request failed. */
package com.facebook;

public final class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public FacebookException getException() {
        return new FacebookException(mErrorMessage);
    }
}
