/*
 * Launches the system share chooser for text, one image, several images or one video, using the
 * Activity held in a shared static context. Each share method fills in a default title, subject
 * and content for null or empty inputs. When no media URI could be built, it falls back to a
 * plain-text ACTION_SEND. Any Throwable inside the try is swallowed and logged only in debug mode.
 * getInstance keeps one instance, but the constructor is public and writes the static context, so
 * the most recently constructed object decides which Activity starts every chooser.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SocialShare {

    private static final String TAG = "SocialShare";
    /**
     * Toggled by SetDebug; when false, every failure path below ends without logging.
     */
    private static boolean mDebug = false;
    private static SocialShare mSocialShare = null;
    private static Context mContext = null;

    public static void SetDebug(boolean on) {
        mDebug = on;
    }

    /**
     * Only the first call constructs an instance, so once one exists the context passed on later
     * calls is ignored.
     */
    public static SocialShare getInstance(final Context context) {
        if (mSocialShare == null) {
            mSocialShare = new SocialShare(context);
        }
        return mSocialShare;
    }

    /**
     * Writes the static context, so building a second instance redirects every instance to the new
     * context.
     */
    public SocialShare(final Context context) {
        mContext = context;
    }

    // 只分享文字
    public void shareText(String title, String subject, String content) {
        if (mContext == null) {
            if (mDebug) {
                Log.e(TAG, "shareText, mContext is null");
            }
            return;
        }

        // The context must be an Activity because startActivityForResult is needed. Any other
        // Context type makes this cast throw a ClassCastException to the caller, because the cast
        // sits outside the try block.
        Activity activity = (Activity) mContext;
        if (activity == null) {
            if (mDebug) {
                Log.e(TAG, "shareText, activity is null");
            }
            return;
        }

        // Null and empty strings are treated alike: each is replaced by a fixed default before the
        // intent is built.
        if (title == null || title.isEmpty()) {
            title = "Share Text";
        }

        if (subject == null || subject.isEmpty()) {
            subject = "Subject";
        }

        if (content == null || content.isEmpty()) {
            content = "Content";
        }

        try {
            // 分享的類型為文字
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            // Each share kind passes its own request code (35, 36, 37 and 39 in this class), and
            // that code comes back to the activity's onActivityResult when the chooser returns.
            final int REQUEST_CODE = 35;
            activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "shareText, Throwable: " + t.toString());
            }
        }
    }

    // 分享單一圖片
    public void shareSingleImage(String title, String subject, String content, String imagePath) {
        if (mContext == null) {
            if (mDebug) {
                Log.e(TAG, "shareSingleImage, mContext is null");
            }
            return;
        }

        Activity activity = (Activity) mContext;
        if (activity == null) {
            if (mDebug) {
                Log.e(TAG, "shareSingleImage, activity is null");
            }
            return;
        }

        if (title == null || title.isEmpty()) {
            title = "Share Image";
        }

        if (subject == null || subject.isEmpty()) {
            subject = "Subject";
        }

        if (content == null || content.isEmpty()) {
            content = "Content";
        }

        // For a null or empty path, uri stays null and the intent is sent as plain text carrying
        // only the subject and content.
        Uri uri = null;
        try {
            if (imagePath != null && !imagePath.isEmpty()) {
                // A Throwable from Utile.UriFromFile skips the share entirely, because the chooser
                // is started later inside the same try.
                uri = Utile.UriFromFile(activity, imagePath);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            if (uri != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setType("text/plain");
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            final int REQUEST_CODE = 36;
            activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "shareSingleImage, Throwable: " + t.toString());
            }
        }
    }

    // 分享多張圖片
    public void shareMultipleImage(String title, String subject, String content, List<String> imagePaths) {
        if (mContext == null) {
            if (mDebug) {
                Log.e(TAG, "shareMultipleImage, mContext is null");
            }
            return;
        }

        Activity activity = (Activity) mContext;
        if (activity == null) {
            if (mDebug) {
                Log.e(TAG, "shareMultipleImage, activity is null");
            }
            return;
        }

        if (title == null || title.isEmpty()) {
            title = "Share Images";
        }

        if (subject == null || subject.isEmpty()) {
            subject = "Subject";
        }

        if (content == null || content.isEmpty()) {
            content = "Content";
        }

        // Null and empty paths are skipped. A list holding only empty strings therefore leaves
        // uris empty, and the share falls back to a single plain-text ACTION_SEND.
        ArrayList<Uri> uris = null;
        try {
            if (imagePaths != null && imagePaths.size() > 0) {
                uris = new ArrayList<Uri>();

                Uri uri = null;
                for (int i = 0; i < imagePaths.size(); i++) {
                    String imagePath = imagePaths.get(i);
                    if (imagePath != null && !imagePath.isEmpty()) {
                        // Every non-empty path is converted and its URI added as returned. One
                        // Throwable here aborts the whole share, not just that image.
                        uri = Utile.UriFromFile(activity, imagePath);
                        uris.add(uri);
                    }
                }
            }

            Intent intent = null;
            if (uris != null && uris.size() > 0) {
                // Several streams need ACTION_SEND_MULTIPLE with a parcelable list. For example,
                // the paths [a.png, "", b.png] give two URIs here.
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            final int REQUEST_CODE = 37;
            activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "shareMultipleImage, Throwable: " + t.toString());
            }
        }
    }

    // 分享單一影片
    public void shareVideo(String title, String subject, String content, String videoPath) {
        if (mContext == null) {
            if (mDebug) {
                Log.e(TAG, "shareVideo, mContext is null");
            }
            return;
        }

        Activity activity = (Activity) mContext;
        if (activity == null) {
            if (mDebug) {
                Log.e(TAG, "shareVideo, activity is null");
            }
            return;
        }

        if (title == null || title.isEmpty()) {
            title = "Share Video";
        }

        if (subject == null || subject.isEmpty()) {
            subject = "Subject";
        }

        if (content == null || content.isEmpty()) {
            content = "Content";
        }

        // Same fallback as for a single image: without a video URI the intent becomes plain text.
        Uri uri = null;
        try {
            if (videoPath != null && !videoPath.isEmpty()) {
                uri = Utile.UriFromFile(activity, videoPath);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            if (uri != null) {
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setType("text/plain");
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            final int REQUEST_CODE = 39;
            activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "shareVideo, Throwable: " + t.toString());
            }
        }
    }

    /**
     * This method has no body, so forwarding results here changes nothing. SocialShareManager
     * reports results to Unity itself.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
