package com.privotix.unityplugin;

import android.content.Context;

import java.io.File;

/**
 * Where the game keeps its data, and what the engine library tells of the device.
 */
public class DeviceEnvironment {

    /** The app's persistent data folder, without a trailing slash. */
    public static String GetPersistentDataPath() {
        Context context = ActivityInstanceManager.GetCurrentActivity();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** The folder the game's assets are unpacked to, with a trailing slash. */
    public static String GetPersistentAssetsDataPath() {
        return GetPersistentDataPath() + "/dragon2017/assets/";
    }

    // Both come from the engine's native library; without it the call throws and the callers go on.
    public static native int NativeGetCPUArchitecture();

    public static native String NativeGetIL2CPPVersion();
}
