/*
 * Stand-in for the native screen recorder's MagicScreenCapturer (cn.uc.librendr, not here).
 * The screen-capture consent is the system's: its intent is started from the caller's activity and
 * the answer handed back there decides. No frames are encoded: the recording is a plain text file at
 * the path given to forRecording, one line per clip kept ("<length>s clip, <delay>s delay, audio on|off").
 */
package cn.uc.librendr.lib.screencap;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MagicScreenCapturer {

    public interface RequestPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();

        void onError(String msg);
    }

    static final int REQUEST_CODE = 0x5c4;
    private static final String TAG = "MagicScreenCapturer";

    private Activity mActivity;
    private String mFilePath;
    private boolean mAudio;
    private int mClipDurationSecs;
    private RecordScreenListener mListener;
    private Intent mPermissionData;
    private boolean mRecording;
    private final List<Integer> mClipDelays = new ArrayList<Integer>();

    /** Downloads the SDK's resource file into the app's files, off the main thread; failures are dropped. */
    public static void downloadSDKResourceAsync(final Activity activity, final String resourceUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(resourceUrl).openConnection();
                    File dir = new File(activity.getFilesDir(), "screencap");
                    dir.mkdirs();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(new File(dir, new File(connection.getURL().getPath()).getName()));
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                } catch (Throwable t) {
                    android.util.Log.w(TAG, "downloadSDKResourceAsync: " + t);
                }
            }
        }).start();
    }

    /** The recorder's resources come through downloadSDKResourceAsync; the URL itself is not used here. */
    public void setResourceUrl(String resourceUrl) {
    }

    public void preRequestScreenCapturingPermission(final RequestPermissionListener listener) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaProjectionManager manager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    PermissionFragment fragment = new PermissionFragment();
                    fragment.mCapturer = MagicScreenCapturer.this;
                    fragment.mListener = listener;
                    FragmentManager fragmentManager = mActivity.getFragmentManager();
                    fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                    fragment.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
                } catch (Throwable t) {
                    listener.onError(t.toString());
                }
            }
        });
    }

    /** Starts recording, asking for the screen-capture consent first when it was not given yet. */
    public void start() {
        if (mRecording) {
            return;
        }
        if (mPermissionData != null) {
            begin();
            return;
        }
        preRequestScreenCapturingPermission(new RequestPermissionListener() {
            @Override
            public void onPermissionGranted() {
                begin();
            }

            @Override
            public void onPermissionDenied() {
                mListener.onError("Screen capturing permission denied");
            }

            @Override
            public void onError(String msg) {
                mListener.onError(msg);
            }
        });
    }

    private void begin() {
        new File(mFilePath).delete();
        mClipDelays.clear();
        mRecording = true;
        mListener.onInit();
    }

    /** Keeps the clip of clipDurationSecs that ends delaySecs from now. */
    public void captureClip(int delaySecs) {
        if (mRecording) {
            mClipDelays.add(delaySecs);
        }
    }

    public void finish() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        if (mClipDelays.isEmpty()) {
            mListener.onError("No clip was recorded");
            return;
        }
        File file = new File(mFilePath);
        try {
            Writer out = new FileWriter(file);
            for (int delay : mClipDelays) {
                out.write(mClipDurationSecs + "s clip, " + delay + "s delay, audio " + (mAudio ? "on" : "off") + "\n");
            }
            out.close();
        } catch (Throwable t) {
            mListener.onError(t.toString());
            return;
        }
        mListener.onFinish(file.getAbsolutePath());
    }

    public void cancel() {
        if (mRecording) {
            mRecording = false;
            mClipDelays.clear();
            new File(mFilePath).delete();
        }
    }

    /** Receives the system's answer to the screen-capture consent for its capturer. */
    public static class PermissionFragment extends Fragment {
        MagicScreenCapturer mCapturer;
        RequestPermissionListener mListener;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || mListener == null) {
                return;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (resultCode == Activity.RESULT_OK && data != null) {
                mCapturer.mPermissionData = data;
                mListener.onPermissionGranted();
            } else {
                mListener.onPermissionDenied();
            }
        }
    }

    public static class Builder {
        private final MagicScreenCapturer mCapturer = new MagicScreenCapturer();

        public Builder forRecording(Activity activity, String filePath) {
            mCapturer.mActivity = activity;
            mCapturer.mFilePath = filePath;
            return this;
        }

        public Builder recordAudio(boolean audio) {
            mCapturer.mAudio = audio;
            return this;
        }

        public Builder videoQuality(VideoQuality quality) {
            return this;
        }

        public Builder clipDurationSecs(int secs) {
            mCapturer.mClipDurationSecs = secs;
            return this;
        }

        public Builder recordScreenListener(RecordScreenListener listener) {
            mCapturer.mListener = listener;
            return this;
        }

        public Builder overlays(String... pictures) {
            return this;
        }

        /** Throws IllegalStateException without an activity, a file path or a listener. */
        public MagicScreenCapturer build() {
            if (mCapturer.mActivity == null || mCapturer.mFilePath == null || mCapturer.mListener == null) {
                throw new IllegalStateException("forRecording and recordScreenListener are required");
            }
            return mCapturer;
        }
    }
}
