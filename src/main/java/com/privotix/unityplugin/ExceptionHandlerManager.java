package com.privotix.unityplugin;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The twin of ANRHandler for uncaught exceptions: saves a report to the cache file
 * "MC-Exception.temp", then hands the exception on to the handler that was in place before.
 */
public final class ExceptionHandlerManager implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionHandlerManager";
    private static final String REPORT_FILE = "MC-Exception.temp";

    private static boolean mDebug = false;
    private static Context mContext = null;
    private static ExceptionHandlerManager mInstalled = null;

    private final Thread.UncaughtExceptionHandler mPrevious;

    private ExceptionHandlerManager(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    public static void SetDebug(boolean debug) {
        mDebug = debug;
    }

    /** A second install is a no-op; the context is kept to read the report later. */
    public static synchronized void Install(Context context) {
        mContext = context;
        if (mInstalled != null) {
            return;
        }
        mInstalled = new ExceptionHandlerManager(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(mInstalled);
    }

    /** Puts the previous handler back, unless another one was installed over this one since. */
    public static synchronized void Uninstall() {
        if (mInstalled == null) {
            return;
        }
        if (Thread.getDefaultUncaughtExceptionHandler() == mInstalled) {
            Thread.setDefaultUncaughtExceptionHandler(mInstalled.mPrevious);
        }
        mInstalled = null;
    }

    /** The saved report, deleted when clear is set; "" when there is none. */
    public static String GetUncaughtException(boolean clear) {
        if (mContext == null) {
            return "";
        }
        String report = Utile.readFromCacheFile(mContext, REPORT_FILE, clear);
        return report == null ? "" : report;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            String report = "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                    + "\nAndroid OS: " + Build.VERSION.RELEASE + ", API: " + Build.VERSION.SDK_INT
                    + "\nthread: " + thread.getName() + ", tid: " + thread.getId()
                    + "\n" + trace;
            if (mDebug) {
                Log.e(TAG, "uncaughtException: " + report);
            }
            Utile.saveToCacheFile(mContext, report, REPORT_FILE);
        } catch (Throwable e) {
            Log.e(TAG, "uncaughtException, Throwable: " + e.toString());
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
