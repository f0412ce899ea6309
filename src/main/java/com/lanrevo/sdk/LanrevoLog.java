package com.lanrevo.sdk;

import android.util.Log;

/** The report client's log; it writes only in debug mode. */
public class LanrevoLog {

    private static final String TAG = "Lanrevo";

    public static void debug(String msg) {
        if (SDKReportClient.mIsDebugMode) {
            Log.d(TAG, msg);
        }
    }
}
