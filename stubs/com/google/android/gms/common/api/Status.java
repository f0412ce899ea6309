/*
 * Stand-in for Google Play services' Status (the Google service is not here): the code and text of
 * a call's outcome; 0 is success.
 */
package com.google.android.gms.common.api;

public final class Status {

    public static final int SIGN_IN_REQUIRED = 4;

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", statusMessage=" + mStatusMessage + "}";
    }
}
