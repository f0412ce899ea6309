/*
 * Copies a packaged asset into a folder on disk: CopyAsset creates the destination folder when
 * needed and hands the opened asset stream to Copy, which streams it in 8 KB chunks and closes
 * both ends; Z7Extractor also uses Copy.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /** Copies an APK asset to destDir/destName, making the folder; false when it fails. */
    public static boolean CopyAsset(AssetManager assetManager, String assetPath, String destDir, String destName) {
        try {
            File dir = new File(destDir);
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            // An existing target file is overwritten. A missing asset or a write error lands in
            // the catch, where it is logged and the method returns false.
            Copy(assetManager.open(assetPath), new File(dir, destName));
            return true;
        } catch (Throwable e) {
            Utile.LogError("Utils", "CopyAsset, " + assetPath + ", Throwable: " + e.toString());
            return false;
        }
    }

    /** Writes the stream to the file and closes both. */
    static void Copy(InputStream in, File to) throws IOException {
        // The outer finally closes the input stream even when the output file cannot be opened.
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
