/*
 * Extracts a 7z archive shipped as an asset into the persistent assets folder on a background
 * thread. StartExtract reads the asset manager and output path on the calling thread. Extract then
 * copies the asset to a temporary file, counts its files, writes each entry and reports through
 * Send. The handler sees one count message, then one message per file, then either finish or
 * error. The temporary copy is deleted in every outcome.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Unpacks a 7z asset into the persistent assets folder on a thread of its own, and reports through
 * the handler's arg1: 1 the count of files (arg2), 2 one file done (obj: its name), 3 an error
 * (obj: the text), 4 finished.
 */
public class Z7Extractor {

    private static final String TAG = "Z7Extractor";

    public static void StartExtract(final Handler handler, final String assetName) {
        // These are read here, before the thread starts, so the worker never has to reach the
        // activity itself.
        final AssetManager assetManager = ActivityInstanceManager.GetCurrentActivity().getAssets();
        final String outputPath = DeviceEnvironment.GetPersistentAssetsDataPath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Extract(handler, assetManager, assetName, outputPath);
            }
        }, TAG).start();
    }

    private static void Extract(Handler handler, AssetManager assetManager, String assetName, String outputPath) {
        // A 7z archive is read with random access, so the asset is copied to a file first.
        File archive = new File(outputPath, assetName + ".tmp");
        try {
            Utils.Copy(assetManager.open(assetName), archive);
            SevenZFile sevenZFile = SevenZFile.builder().setFile(archive).get();
            try {
                // Directories are left out of the count, so on success arg2 equals the number of
                // type-2 messages that follow; for entries a/, a/x and b the count is 2.
                int count = 0;
                for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
                    if (!entry.isDirectory()) {
                        count++;
                    }
                }
                Send(handler, 1, count, null);

                // The trailing separator makes the prefix test exact: with root "out/", a path
                // under a sibling folder "out2" does not match.
                String root = new File(outputPath).getCanonicalPath() + File.separator;
                byte[] buffer = new byte[64 * 1024];
                SevenZArchiveEntry entry;
                while ((entry = sevenZFile.getNextEntry()) != null) {
                    File to = new File(outputPath, entry.getName());
                    // An entry whose resolved path leaves the output folder, for instance through
                    // "..", stops the whole extraction with an error; files already written stay
                    // on disk.
                    if (!to.getCanonicalPath().startsWith(root)) {
                        throw new IOException("entry outside the target folder: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        to.mkdirs();
                        continue;
                    }
                    File parent = to.getParentFile();
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw new IOException("can't create " + parent);
                    }
                    OutputStream out = new FileOutputStream(to);
                    try {
                        int read;
                        // read only returns the current entry's bytes, so the loop ends at the end
                        // of that entry.
                        while ((read = sevenZFile.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                    Send(handler, 2, 0, entry.getName());
                }
            } finally {
                sevenZFile.close();
            }
            Send(handler, 4, 0, null);
        } catch (Throwable e) {
            Utile.LogError(TAG, "Extract " + assetName + ", Throwable: " + e.toString());
            Send(handler, 3, 0, e.toString());
        } finally {
            archive.delete();
        }
    }

    private static void Send(Handler handler, int what, int count, String text) {
        Message message = handler.obtainMessage();
        message.arg1 = what;
        message.arg2 = count;
        message.obj = text;
        handler.sendMessage(message);
    }
}
