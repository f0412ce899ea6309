/*
 * Stand-in for the Crashlytics core kit (the crash-report service is not here): it keeps the
 * user's identity that reports would carry. The stand-in keeps no crash record of its own (the
 * project's ExceptionHandlerManager does), so its listener never hears of an earlier crash.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public String userIdentifier = null;
    public String userName = null;
    public String userEmail = null;

    private final CrashlyticsListener mListener;

    private CrashlyticsCore(CrashlyticsListener listener) {
        mListener = listener;
    }

    public static class Builder {
        private CrashlyticsListener mListener = null;

        public Builder listener(CrashlyticsListener listener) {
            mListener = listener;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mListener);
        }
    }
}
