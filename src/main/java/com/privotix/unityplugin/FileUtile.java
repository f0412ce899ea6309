/*
 * Reads files packed in the APK through one shared AssetManager, which SetAssetManager must set
 * before IsFileExist or ReadFile, and deletes folders on disk through Utile.DeleteFile.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the APK's assets through the asset manager that the activities hand over.
 */
public class FileUtile {

    private static AssetManager mAssetManager = null;

    public static void SetAssetManager(AssetManager assetManager) {
        mAssetManager = assetManager;
    }

    public static boolean IsFileExist(String assetPath) {
        try {
            // Opening the asset is the existence test; any failure, an unset manager included,
            // gives false.
            mAssetManager.open(assetPath).close();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static byte[] ReadFile(String assetPath) throws IOException {
        InputStream in = mAssetManager.open(assetPath);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads 8192-byte chunks until -1; a 20000-byte asset takes reads of 8192, 8192 and
            // 3616 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Runs even when a read throws; the IOException still reaches the caller.
            in.close();
        }
    }

    public static boolean DeleteFolder(String path) {
        return Utile.DeleteFile(new File(path));
    }
}
