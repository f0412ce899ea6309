package com.privotix.unityplugin;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class AndroidUtile {

    /** A content uri of the app's FileProvider (paths in xml/file_paths) for the file. */
    public static Uri GetFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
