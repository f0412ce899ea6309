/*
 * Catches the ANR broadcast for this process and writes a diagnostic report to a cache file.
 * getInstance returns one shared handler. install records the pid, thread and context and
 * registers a receiver for the ANR action, and uninstall unregisters it. On a broadcast the
 * receiver forwards to handleANR. handleANR starts a background thread that builds the report in
 * saveANR and writes it to "MC-ANR.temp", rewrites it with a header if the process is still
 * running ten seconds later, and then calls the HandleCallback. getANRInfo reads the file back and
 * can delete it; it relies on the context stored by install.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ANRHandler {
    private static final String TAG = "ANRHandler";
    /**
     * Null until the first getInstance call.
     */
    private static ANRHandler mInstance = null;

    private static final String ACTION_ANR = "android.intent.action.ANR";

    /**
     * Gates debug logging and the toast in handleANR; the ANR error log in install's callback
     * ignores it.
     */
    private boolean mDebug = false;
    private HandleCallback mHandleCallback = null;

    /**
     * Makes install and uninstall idempotent; handleANR checks it before saving, and the save
     * thread checks it again before notifying.
     */
    private boolean mIsInstalled = false;

    /**
     * mPid, mThread and mContext are captured by install and used in log lines and in the report;
     * uninstall leaves them set.
     */
    private int mPid = 0;
    private Thread mThread = null;
    private Context mContext = null;

    private MyANRReceiver mMyANRReceiver = null;

    private ANRHandler() {
    }

    /**
     * Double-checked locking: the outer test skips the lock once created, and the inner test stops
     * two threads that both saw null from each creating an instance.
     */
    public static ANRHandler getInstance() {
        if (mInstance == null) {
            synchronized (ANRHandler.class) {
                if (mInstance == null) {
                    mInstance = new ANRHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * Logs before assigning, so the line appears only when debugging is switched on.
     */
    public void setDebug(boolean debug) {
        if (debug) {
            Log.d(TAG, "setDebug: " + debug
                    + ", pid: " + android.os.Process.myPid()
                    + ", thread: " + Thread.currentThread().toString()
                    + ", tid: " + Thread.currentThread().getId()
            );
        }
        mDebug = debug;
    }

    /**
     * Replaces any earlier callback; null turns notification off.
     */
    public void setCallback(HandleCallback callback) {
        mHandleCallback = callback;
    }

    public void install(Context context) {
        // A repeat install keeps the first pid, thread and context; mThread is non-null here
        // because the first install set it.
        if (mIsInstalled) {
            if (mDebug) {
                Log.w(TAG, "install"
                        + ", pid: " + mPid
                        + ", thread: " + mThread.toString()
                        + ", tid: " + mThread.getId()
                        + ", context: " + mContext
                        + ", is installed"
                );
            }
            return;
        }

        // Captured before the receiver exists, so its callback always sees them set.
        mPid = android.os.Process.myPid();
        mThread = Thread.currentThread();
        mContext = context;

        mMyANRReceiver = new MyANRReceiver();
        mMyANRReceiver.setCallback(new MyANRReceiver.ReceiveCallback() {
            @Override
            public void onNotify(Context context, Intent intent) {
                try {
                    // Logged at error level whatever mDebug is; the empty catch keeps a logging
                    // failure from stopping handleANR.
                    Log.e(TAG, "Error"
                            + ", pid: " + mPid
                            + ", thread: " + mThread.toString()
                            + ", tid: " + mThread.getId()
                            + ", context: " + mContext
                            + ", catch ANR: " + intent.toString()
                    );
                } catch (Throwable e) {
                }

                handleANR(context, intent);
            }
        });
        // Registered on the context passed to install; uninstall unregisters through the same
        // stored mContext.
        mContext.registerReceiver(mMyANRReceiver, new IntentFilter(ACTION_ANR));

        // Set only after registration succeeds; if registerReceiver throws, the handler stays
        // uninstalled.
        mIsInstalled = true;

        if (mDebug) {
            Log.d(TAG, "install"
                    + ", pid: " + mPid
                    + ", thread: " + mThread.toString()
                    + ", tid: " + mThread.getId()
                    + ", context: " + mContext
            );
        }
    }

    public void uninstall() {
        if (! mIsInstalled) {
            if (mDebug) {
                Log.w(TAG, "uninstall"
                        + ", pid: " + android.os.Process.myPid()
                        + ", thread: " + Thread.currentThread().toString()
                        + ", tid: " + Thread.currentThread().getId()
                        + ", not installed"
                );
            }
            return;
        }

        if (mMyANRReceiver != null) {
            // Clearing the reference makes a later install build and register a fresh receiver.
            mContext.unregisterReceiver(mMyANRReceiver);
            mMyANRReceiver = null;
        }

        mIsInstalled = false;

        if (mDebug) {
            Log.d(TAG, "uninstall"
                    + ", pid: " + mPid
                    + ", thread: " + mThread.toString()
                    + ", tid: " + mThread.getId()
                    + ", context: " + mContext
            );
        }
    }

    /**
     * Returns an empty string rather than null when nothing is stored; delete is passed to
     * Utile.readFromCacheFile, which reads the file via mContext.
     */
    public String getANRInfo(boolean delete) {
        String anrStr = Utile.readFromCacheFile(mContext, "MC-ANR.temp", delete);
        if (anrStr == null) {
            anrStr = "";
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "getANRInfo"
                    + ", is installed: " + mIsInstalled
                    + "\n" + anrStr
            );
        }

        return anrStr;
    }

    public interface HandleCallback {
        void onNotify();
    }

    /**
     * Static, so it holds no reference to ANRHandler and reports only through its ReceiveCallback.
     */
    private static class MyANRReceiver extends BroadcastReceiver {
        private static final String TAG = "MyANRReceiver";

        private ReceiveCallback mReceiveCallback = null;

        public MyANRReceiver() {
        }

        public void setCallback(ReceiveCallback callback) {
            mReceiveCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // An intent with a null action throws here; the outer catch absorbs it, and also
                // any callback failure, so onReceive never propagates an exception.
                if (intent.getAction().equals(ACTION_ANR)) {
                    try {
                        if (Utile.isDebug()) {
                            Utile.LogWarn(TAG, "onReceive, intent: " + intent.toString());
                        }
                    } catch (Throwable e) {
                    }

                    // 处理
                    if (mReceiveCallback != null) {
                        mReceiveCallback.onNotify(context, intent);
                    }
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "onReceive, Throwable: " + e.toString());
                }
            }
        }

        public interface ReceiveCallback {
            void onNotify(Context context, Intent intent);
        }
    }

    private void handleANR(Context context, Intent intent) {
        // After uninstall, a broadcast that still gets through is dropped without saving.
        if (!mIsInstalled) {
            return;
        }

        if (mDebug) {
            try {
                String msg = "Catch ANR"
                        + ", context: " + context
                        + ", intent: " + intent.toString();
                Utile.toastMakeText(mContext, msg);
            } catch (Throwable e) {
            }
        }

        try {
            // The report is built on a separate background-priority thread rather than on the
            // thread that delivered the broadcast.
            Thread saveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Failing to lower the priority is only logged; saving continues.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) {
                        if (mDebug) {
                            Log.w(TAG, "handleANR"
                                    + ", setThreadPriority Throwable: " + e.toString()
                            );
                        }
                    }

                    // 缓存ANR信息
                    try {
                        saveANR(context, intent);

                        try {
                            // If the process survives the 10 s wait, the saved report is reread
                            // and rewritten with a header line ending "10.0 seconds" (10000 / 1000
                            // as a double); an empty or missing file is left alone.
                            Thread.sleep(10000L);
                            if (mDebug) {
                                double sleeptime = 10000L;
                                sleeptime = sleeptime / 1000;
                                Log.d(TAG, "handleANR"
                                        + ", Thread is still running after Thread.sleep"
                                        + ": " + sleeptime + " seconds"
                                );
                            }
                            String crashInfo = Utile.readFromCacheFile(mContext, "MC-ANR.temp", false);
                            if (crashInfo != null && ! crashInfo.isEmpty()) {
                                double sleeptime = 10000L;
                                sleeptime = sleeptime / 1000;
                                String timeInfo = "handleANR"
                                        + ", Thread is still running after Thread.sleep"
                                        + ": " + sleeptime + " seconds";
                                String infoStr = timeInfo + "\n" + crashInfo;
                                Utile.saveToCacheFile(mContext, infoStr, "MC-ANR.temp");
                            }
                        } catch (Throwable e) {
                            if (mDebug) {
                                Log.e(TAG, "handleUncaughtException"
                                        + ", Thread.sleep Throwable: " + e.toString()
                                );
                            }
                        }
                    } catch (Throwable e) {
                        if (mDebug) {
                            Log.e(TAG, "handleANR"
                                    + ", saveANR Throwable: " + e.toString()
                            );
                        }
                    }

                    // Checked after the wait, so an uninstall during those 10 s suppresses the
                    // notification.
                    if (mIsInstalled) {
                        // 通知
                        if (mHandleCallback != null) {
                            mHandleCallback.onNotify();
                        }
                    }
                }
            }, TAG + "-saveANR");
            saveThread.start();
        } catch (Throwable e) {
            // Failure to create or start the thread is only logged, and only when debugging.
            if (mDebug) {
                Log.e(TAG, "handleANR"
                        + ", saveThread Throwable: " + e.toString()
                );
            }
        }
    }

    /**
     * Builds a newline-separated report covering device, OS, app, signature, date, foreground
     * state, Play Services, timings, memory, capture state and the ANR trace, then overwrites the
     * cache file with it. Most optional sections have their own try, so a failure drops only that
     * section's lines.
     */
    private void saveANR(Context context, Intent intent) {
        // start times the whole report; startTime times the basic section and is reset later to
        // time the trace section.
        long start = System.currentTimeMillis();
        long startTime = System.currentTimeMillis();

        StringBuilder infoSb = new StringBuilder();

        try {
            //设备信息
            infoSb.append("Device model: ")
                    .append(Build.BRAND).append(", ")
                    .append(Build.MANUFACTURER).append(", ")
                    .append(Build.MODEL).append(", ")
                    .append(Build.ID)
            ;
        } catch (Throwable e) {
        }
        try {
            infoSb.append("\n")
                    .append("Device fingerprint: ").append(Build.FINGERPRINT)
            ;
        } catch (Throwable e) {
        }

        try {
            infoSb.append("\n")
                    .append("ABI").append(": ").append(Utile.getABI())
            ;
        } catch (Throwable e) {
        }

        // This block has no try of its own; an exception here or in the unguarded Utile calls
        // below reaches the caller's catch, and no file is written.
        infoSb
                .append("\n")
                .append("Android OS: ")
                .append(Build.VERSION.RELEASE)
                .append(", API: ").append(Build.VERSION.SDK_INT)
        ;

        //app应用信息
        String appName = Utile.getApplicationName(mContext);
        if (appName != null && ! appName.isEmpty()) {
            infoSb.append("\n").append("Application: ").append(appName);
        }
        try {
            String packageName = mContext.getPackageName();
            infoSb.append("\n")
                    .append("Package name: ").append(packageName)
            ;
            // If getPackageInfo throws, only the version line is lost; the package name line is
            // already appended.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            String version = versionName + "(" + versionCode + ")";
            infoSb.append("\n")
                    .append("Apk version: ").append(version)
            ;
        } catch (Throwable e) {
        }
        String signature = Utile.getSignature(mContext, "SHA-1");
        if (signature != null && ! signature.isEmpty()) {
            infoSb.append("\n")
                    .append("Signature").append(": ").append(signature)
            ;
        }

        //错误时间
        try {
            // S prints milliseconds and z the time-zone name.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S z");
            Date date = new Date();
            String date_str = format.format(date);
            infoSb.append("\n")
                    .append("Date").append(": ").append(date_str)
            ;
        } catch (Throwable e) {
        }

        try {
            String packageName = mContext.getPackageName();
            infoSb.append("\n")
                    .append("App in foreground").append(": ")
                    .append((Utile.isAppInForeground(mContext, packageName)) ? '1' : '0')
            ;
        } catch (Throwable e) {
        }

        //google play service
        int result = Utile.isGooglePlayServicesAvailable(mContext);
        infoSb.append("\n")
                .append("Google Play Services availability: ")
                .append(result)
                .append("(")
                .append(Utile.getGoogleApiAvailability(result))
                .append(")")
        ;

        // Time spent on the sections above, e.g. a start of t and a current time of t+35 gives
        // "basic info elapsedTime: 35 ms".
        long elapsedTime = System.currentTimeMillis() - startTime;
        infoSb.append("\n")
                .append("basic info elapsedTime").append(": ")
                .append(elapsedTime).append(" ms");

        try {
            //内存信息
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

            //设备内存信息
            Utile.DumpDeviceMemoryInfo(activityManager, infoSb);
            //运行时内存信息
            Utile.DumpRuntimeMemoryInfo(activityManager, infoSb);
            //进程内存信息
            Utile.DumpProcessMemoryInfo(mContext, activityManager, infoSb);
        } catch (Throwable e) {
        }

        // Reset so the next measurement covers only the capture-state lines and getANRTrace.
        startTime = System.currentTimeMillis();
        infoSb.append("\n")
                .append("installed").append(": ").append(mIsInstalled)
                .append("\n")
                .append("caught by pid").append(": ").append(mPid)
        ;
        if (mThread != null) {
            infoSb.append(", ").append("thread").append(": ").append(mThread.toString())
                    .append(", ").append("tid").append(": ").append(mThread.getId())
            ;
        }
        if (mContext != null) {
            infoSb.append(", ").append("context").append(": ").append(mContext.toString());
        }
        // This is the context delivered with the broadcast, which may differ from the mContext
        // stored by install.
        infoSb.append("\n")
                .append("anr at context").append(": ").append(context.toString())
                .append(", intent: ").append(intent.toString())
        ;

        String anrTrace = Utile.getANRTrace();

        elapsedTime = System.currentTimeMillis() - startTime;
        infoSb.append("\n")
                .append("anr trace info elapsedTime").append(": ")
                .append(elapsedTime).append(" ms");

        // Measured from start, so it also covers the memory dumps, which neither partial timing
        // includes.
        elapsedTime = System.currentTimeMillis() - start;
        infoSb.append("\n")
                .append("total elapsedTime").append(": ")
                .append(elapsedTime).append(" ms");
        infoSb.append("\n")
                .append("anrTrace").append(": ").append(anrTrace);

        String infoStr = infoSb.toString();

        if (mDebug) {
            Log.e(TAG, "saveANR: " + "\n" + infoStr);
        }

        // Overwrites the file that handleANR's delayed rewrite and getANRInfo later read.
        Utile.saveToCacheFile(mContext, infoStr, "MC-ANR.temp");
    }
}
