package com.lanrevo.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Device figures for the launch report, gathered once off the main thread. A value that can't be
 * read is "nil", as the report writes an empty field. The advertising id (gps_adid) belongs to
 * Google Play services, which are not here, so it stays "nil".
 */
public class DeviceInformation {

    private static final HashMap<String, String> mParams = new HashMap<String, String>();
    private static volatile boolean mIsFinished = false;
    private static boolean mIsStarted = false;

    public static synchronized void Init(final Context context, Activity activity) {
        if (mIsStarted) {
            return;
        }
        mIsStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                put("cpu_type", Build.CPU_ABI); // SUPPORTED_ABIS only exists from API 21 (minSdk is 16)
                put("device_name", Build.MODEL);
                put("device_manufacturer", Build.MANUFACTURER);
                try {
                    put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                } catch (Throwable e) {
                    LanrevoLog.debug("DeviceInformation, android_id: " + e);
                }
                try {
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    put("mac_md5", md5(wifi.getConnectionInfo().getMacAddress()));
                } catch (Throwable e) {
                    LanrevoLog.debug("DeviceInformation, mac_md5: " + e);
                }
                mIsFinished = true;
            }
        }, "DeviceInformation").start();
    }

    private static synchronized void put(String key, String value) {
        if (value != null && !value.isEmpty()) {
            mParams.put(key, value);
        }
    }

    public static synchronized String GetParams(String key) {
        String value = mParams.get(key);
        return value == null ? "nil" : value;
    }

    public static boolean IsFinished() {
        return mIsFinished;
    }

    private static String md5(String text) throws Exception {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
