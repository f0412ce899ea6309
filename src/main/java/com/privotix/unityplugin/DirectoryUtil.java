/*
 * Copies folder trees on disk, and deletes them through Utile.DeleteFile.
 */
package com.privotix.unityplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DirectoryUtil {

    public static boolean DeleteDirectory(File directory) {
        return Utile.DeleteFile(directory);
    }

    /** Copies the source folder with everything in it into the target folder. */
    public static void CopyDirectory(File source, File target) throws IOException {
        // An existing target is merged into, not emptied first.
        if (!target.exists() && !target.mkdirs()) {
            throw new IOException("can't create " + target);
        }
        File[] children = source.listFiles();
        // listFiles gives null when source is no readable folder, so the copy then leaves just the
        // empty target.
        if (children == null) {
            return;
        }
        for (File child : children) {
            File to = new File(target, child.getName());
            if (child.isDirectory()) {
                // Recursion goes as deep as the folders nest.
                CopyDirectory(child, to);
            } else {
                Utils.Copy(new FileInputStream(child), to);
            }
        }
    }
}
