/*
 * Joins a list of MP4 clip paths into one output file and reports success; a null or empty path or
 * list returns false at once, and any throwable from VideoComposer is caught, logged when
 * Utile.isDebug() is true, and also yields false.
 */
package com.privotix.unityplugin.images2mp4;

import com.privotix.unityplugin.Utile;

import java.util.ArrayList;

public class MP4ParserUtil {
    private static final String TAG = "MP4ParserUtil";

    ////////////////////////////////////////////////////////////////////////
    // public interface
    ////////////////////////////////////////////////////////////////////////
    public static boolean merge(String outFile, ArrayList<String> videoList) {
        boolean success = false;
        if (outFile == null || outFile.isEmpty())
            return success;
        if (videoList == null || videoList.isEmpty())
            return success;
        
        try {
            VideoComposer videoObj = new VideoComposer(videoList, outFile);
            // When join runs to its end it clears videoList, so the caller's list is empty
            // afterwards.
            success = videoObj.join();
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "merge, Throwable: " + e.toString());
        }
        
        return success;
    }
}
