package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.lanrevo.sdk.SDKReportClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers shared by the plug-in classes: logging, small files, activity tags and device
 * figures for the crash and ANR reports.
 */
public class Utile {

    private static final String TAG = "Utile";

    /** Intent extra that carries a tag between the game activity and the launcher. */
    public static final String BUNDLE_TAG = "MobaGameActivityTag";

    private static Activity mWakeLockActivity = null;

    // The debug switch is the report client's, set from version.xml (adjust="sand").
    public static boolean isDebug() {
        return SDKReportClient.mIsDebugMode;
    }

    public static void LogDebug(String msg) {
        LogDebug(TAG, msg);
    }

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogWarn(String msg) {
        LogWarn(TAG, msg);
    }

    public static void LogWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void LogError(String msg) {
        LogError(TAG, msg);
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** Shows a short toast on the main thread, whatever thread calls. */
    public static void toastMakeText(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Reads an app-private file; null when it is missing, unreadable or there is no context yet. */
    public static String readFromFile(Context context, String name) {
        return context == null ? null : readFile(new File(context.getFilesDir(), name), false);
    }

    public static void writeToFile(Context context, String name, String text) {
        writeFile(new File(context.getFilesDir(), name), text);
    }

    /** Reads a file of the cache folder, deleting it after when asked; null when it is missing or there is no context yet. */
    public static String readFromCacheFile(Context context, String name, boolean delete) {
        return context == null ? null : readFile(new File(context.getCacheDir(), name), delete);
    }

    public static void saveToCacheFile(Context context, String text, String name) {
        writeFile(new File(context.getCacheDir(), name), text);
    }

    private static String readFile(File file, boolean delete) {
        if (!file.exists()) {
            return null;
        }
        String text = null;
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                text = out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            LogError(TAG, "readFile, " + file + ", Throwable: " + e.toString());
        }
        if (delete) {
            file.delete();
        }
        return text;
    }

    private static void writeFile(File file, String text) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Throwable e) {
            LogError(TAG, "writeFile, " + file + ", Throwable: " + e.toString());
        }
    }

    public static Uri UriFromFile(Activity activity, String path) {
        return AndroidUtile.GetFileUri(activity, new File(path));
    }

    /** True when the process named like the package is in the foreground; any failure reads as background. */
    public static boolean isAppInForeground(Context context, String packageName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(packageName)
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Throwable e) {
            LogError(TAG, "isAppInForeground, Throwable: " + e.toString());
        }
        return false;
    }

    /**
     * A game activity that the system brings back from the recent-tasks history, after its process
     * died, may not start again: the game has to come up through the launcher.
     */
    public static boolean canRestart(Activity activity) {
        Intent intent = activity.getIntent();
        return intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    /** Brings the activity of the given class to the front with the tag in its intent. */
    public static void SendTag2Activity(Activity activity, int tag, Class<?> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra(BUNDLE_TAG, tag);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /** The tag in the activity's intent, 0 when there is none. */
    public static int GetBuddleTag(Activity activity) {
        Intent intent = activity.getIntent();
        return intent == null ? 0 : intent.getIntExtra(BUNDLE_TAG, 0);
    }

    public static void ResetBuddleTag(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            intent.removeExtra(BUNDLE_TAG);
        }
    }

    /** Keeps the screen on while the activity is shown, until WakeUnLock. */
    public static void WakeLock(Activity activity) {
        WakeUnLock();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mWakeLockActivity = activity;
    }

    public static void WakeUnLock() {
        if (mWakeLockActivity != null) {
            mWakeLockActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mWakeLockActivity = null;
        }
    }

    public static int GetAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /** While the app is being replaced its resources are gone; the process then ends when asked. */
    public static boolean checkAppReplacingState(Context context, boolean killProcess) {
        if (context.getResources() != null) {
            return false;
        }
        LogWarn(TAG, "checkAppReplacingState, app is being replaced");
        if (killProcess) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return true;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static String getGoogleApiAvailability(int result) {
        return GoogleApiAvailability.getInstance().getErrorString(result);
    }

    /** The digest of the app's first signing certificate, as colon-separated hex; "" when unknown. */
    public static String getSignature(Context context, String algorithm) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable e) {
            LogError(TAG, "getSignature, Throwable: " + e.toString());
            return "";
        }
    }

    public static String getApplicationName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return context.getPackageManager().getApplicationLabel(info).toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getABI() {
        StringBuilder sb = new StringBuilder();
        for (String abi : Build.SUPPORTED_ABIS) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(abi);
        }
        return sb.toString();
    }

    /** The system's ANR traces file, where this process may read it; "" otherwise. */
    public static String getANRTrace() {
        String trace = readFile(new File("/data/anr/traces.txt"), false);
        return trace == null ? "" : trace;
    }

    public static void DumpDeviceMemoryInfo(ActivityManager activityManager, StringBuilder sb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        sb.append("\n").append("device memory")
                .append(": availMem: ").append(info.availMem)
                .append(", totalMem: ").append(info.totalMem)
                .append(", threshold: ").append(info.threshold)
                .append(", lowMemory: ").append(info.lowMemory);
    }

    public static void DumpRuntimeMemoryInfo(ActivityManager activityManager, StringBuilder sb) {
        Runtime runtime = Runtime.getRuntime();
        sb.append("\n").append("runtime memory")
                .append(": maxMemory: ").append(runtime.maxMemory())
                .append(", totalMemory: ").append(runtime.totalMemory())
                .append(", freeMemory: ").append(runtime.freeMemory())
                .append(", memoryClass: ").append(activityManager.getMemoryClass())
                .append(", largeMemoryClass: ").append(activityManager.getLargeMemoryClass());
    }

    public static void DumpProcessMemoryInfo(Context context, ActivityManager activityManager, StringBuilder sb) {
        Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
        sb.append("\n").append("process memory");
        if (infos != null && infos.length > 0 && infos[0] != null) {
            sb.append(": totalPss: ").append(infos[0].getTotalPss())
                    .append(", totalPrivateDirty: ").append(infos[0].getTotalPrivateDirty())
                    .append(", totalSharedDirty: ").append(infos[0].getTotalSharedDirty());
        }
    }

    /** Puts the device and runtime memory figures into the map, as text. */
    public static void StatsMemory(Context context, HashMap<String, String> parameters) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        parameters.put("availMem", String.valueOf(info.availMem));
        parameters.put("totalMem", String.valueOf(info.totalMem));
        parameters.put("threshold", String.valueOf(info.threshold));
        parameters.put("lowMemory", String.valueOf(info.lowMemory));
        Runtime runtime = Runtime.getRuntime();
        parameters.put("maxMemory", String.valueOf(runtime.maxMemory()));
        parameters.put("totalMemory", String.valueOf(runtime.totalMemory()));
        parameters.put("freeMemory", String.valueOf(runtime.freeMemory()));
    }

    /** Deletes a file, or a folder with all it holds; true when nothing is left. */
    public static boolean DeleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteFile(child);
            }
        }
        return !file.exists() || file.delete();
    }
}
