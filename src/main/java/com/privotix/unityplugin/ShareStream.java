/*
 * Streams the device screen and microphone to an RTMP ingestion address through the EasyRTMP
 * pusher. start() stops any earlier stream and asks the user for screen capture; the hosting
 * activity must forward its result to onActivityResult, which connects the pusher and, once
 * connected, calls startCapture on the main looper. startCapture mirrors the screen into an H.264
 * encoder's input surface and starts two worker threads, one pushing encoded frames and one
 * pushing microphone PCM. The volatile flags mRunning and mMicrophoneMute are shared with those
 * threads, and stop() tears everything down.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import org.easydarwin.easyrtmp.push.EasyRTMP;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Streams the game's screen and the microphone to a live video's ingestion address. start() asks
 * the user for screen capture; once the answer comes back through onActivityResult, the pusher
 * connects and the screen (H.264, with the StreamService settings) and the microphone (16-bit PCM)
 * are pushed until stop(), or until the capture is ended by the system.
 */
public class ShareStream {
    /**
     * Called with true only after capture has started; false for a missing address, refused
     * capture, failed connection or a capture error. A callback dropped by stop() is never called.
     */
    public interface OnStartPushCallback {
        void onStartPush(boolean isStart);
    }

    /**
     * Passed to startActivityForResult and matched in onActivityResult, so it must not clash with
     * the activity's other request codes.
     */
    public static final int REQUEST_CODE_SCREEN_CAPTURE = 0x5353;
    private static final String TAG = "ShareStream";
    private static final int AUDIO_SAMPLE_RATE = 44100;

    private final Activity mActivity;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mIngestionAddress;
    private OnStartPushCallback mPendingCallback;

    private EasyRTMP mPusher;
    private MediaProjection mProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaCodec mEncoder;
    private AudioRecord mAudioRecord;
    /**
     * Read by both worker threads on every loop pass; clearing it in stop() makes them leave their
     * loops.
     */
    private volatile boolean mRunning = false;
    private volatile boolean mMicrophoneMute = false;

    public ShareStream(Activity activity) {
        mActivity = activity;
    }

    /** Stops any running stream, then asks for screen capture; the answer comes to onActivityResult. */
    public void start(String id, String ingestionAddress, OnStartPushCallback callback) {
        // Frees any earlier pusher and projection and drops an earlier pending callback without
        // calling it.
        stop();
        if (ingestionAddress == null || ingestionAddress.isEmpty()) {
            Utile.LogError(TAG, "start, no ingestion address for live video " + id);
            callback.onStartPush(false);
            return;
        }
        mIngestionAddress = ingestionAddress;
        mPendingCallback = callback;
        MediaProjectionManager manager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mActivity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null pending callback means stop() ran after start(), or the result was already
        // handled; the result is then ignored.
        if (requestCode != REQUEST_CODE_SCREEN_CAPTURE || mPendingCallback == null) {
            return;
        }
        // Cleared at once so a repeated result cannot report twice.
        final OnStartPushCallback callback = mPendingCallback;
        mPendingCallback = null;

        MediaProjectionManager manager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        final MediaProjection projection = (resultCode == Activity.RESULT_OK && data != null) ? manager.getMediaProjection(resultCode, data) : null;
        if (projection == null) {
            Utile.LogWarn(TAG, "onActivityResult, screen capture refused");
            callback.onStartPush(false);
            return;
        }

        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        // Encoders want even sizes.
        final int width = ((int) (metrics.widthPixels * StreamService.getScreenScale())) & ~1;
        final int height = ((int) (metrics.heightPixels * StreamService.getScreenScale())) & ~1;
        final int dpi = metrics.densityDpi;
        final EasyRTMP pusher = new EasyRTMP();
        // Stored before initPush so the connect callback can tell whether a later stop() or
        // start() has replaced or cleared this pusher.
        mPusher = pusher;
        pusher.initPush(mIngestionAddress, width, height, StreamService.getFPS(), StreamService.getBitrate(), new EasyRTMP.OnInitPusherCallback() {
            @Override
            public void onCallback(final boolean connected, final String error) {
                // Runs the outcome on the main looper, the same thread that handles the
                // projection's onStop.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean started = false;
                        // A replaced pusher means the stream was stopped or restarted while
                        // connecting, so this attempt counts as failed.
                        if (!connected || mPusher != pusher) {
                            Utile.LogError(TAG, "connect failed: " + error);
                        } else {
                            try {
                                startCapture(projection, pusher, width, height, dpi);
                                started = true;
                            } catch (Throwable e) {
                                Utile.LogError(TAG, "startCapture, error: " + e.toString());
                            }
                        }
                        // This pusher and projection are stopped directly because the fields may
                        // no longer hold them; stop() runs only while this pusher is still
                        // current, so a newer stream is not torn down, and it frees whatever
                        // startCapture had already created.
                        if (!started) {
                            pusher.stop();
                            projection.stop();
                            if (mPusher == pusher) {
                                stop();
                            }
                        }
                        callback.onStartPush(started);
                    }
                });
            }
        });
    }

    private void startCapture(MediaProjection projection, final EasyRTMP pusher, int width, int height, int dpi) throws Exception {
        mProjection = projection;
        // The system can end the capture; stop() clears mProjection before stopping it, so this
        // check keeps that self-caused onStop from calling stop() again.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (mProjection != null) {
                    stop();
                }
            }
        }, mMainHandler);

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface input: frames arrive through createInputSurface instead of queued byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, StreamService.getBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, StreamService.getFPS());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, StreamService.getIFrameInterval());
        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start, as MediaCodec
        // requires.
        mVirtualDisplay = projection.createVirtualDisplay("ShareStream", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mEncoder.createInputSurface(), null, null);
        mEncoder.start();

        // At least 4096 bytes, matching the audio thread's read chunk.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mAudioRecord.startRecording();

        // Set only after every resource has started; if anything above throws, onActivityResult's
        // catch path calls stop() to free what exists.
        mRunning = true;
        final MediaCodec encoder = mEncoder;
        final AudioRecord audioRecord = mAudioRecord;
        // Audio timestamps are milliseconds since this point, while video timestamps come from the
        // encoder's presentation time.
        final long startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                try {
                    // Ends when stop() clears mRunning or the pusher stops pushing; any throw ends
                    // the thread with a warning.
                    while (mRunning && pusher.isPushing()) {
                        // A 10 ms timeout, so mRunning is rechecked at least that often; every
                        // negative result, including format changes, is skipped.
                        int index = encoder.dequeueOutputBuffer(info, 10000);
                        if (index < 0) {
                            continue;
                        }
                        ByteBuffer buffer = encoder.getOutputBuffer(index);
                        // Copied out because the buffer returns to the codec at
                        // releaseOutputBuffer.
                        byte[] frame = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(frame);
                        boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        // Microseconds to milliseconds, e.g. 2,500,000 µs → 2500 ms.
                        pusher.push(key ? EasyRTMP.FRAME_VIDEO_KEY : EasyRTMP.FRAME_VIDEO, info.presentationTimeUs / 1000, frame, 0, frame.length);
                        encoder.releaseOutputBuffer(index, false);
                    }
                } catch (Throwable e) {
                    Utile.LogWarn(TAG, "video push ended: " + e.toString());
                }
            }
        }, "ShareStream-video").start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 4096 bytes hold 2048 16-bit mono samples.
                byte[] samples = new byte[4096];
                try {
                    while (mRunning && pusher.isPushing()) {
                        int read = audioRecord.read(samples, 0, samples.length);
                        // Zero or a negative error code pushes nothing and goes back to the loop
                        // check.
                        if (read <= 0) {
                            continue;
                        }
                        // A muted microphone still sends its time as silence.
                        if (mMicrophoneMute) {
                            Arrays.fill(samples, 0, read, (byte) 0);
                        }
                        pusher.push(EasyRTMP.FRAME_AUDIO, System.currentTimeMillis() - startTime, samples, 0, read);
                        // Paces the pushes as a real microphone does (16-bit mono).
                        Thread.sleep(read * 1000L / (2 * AUDIO_SAMPLE_RATE));
                    }
                } catch (Throwable e) {
                    Utile.LogWarn(TAG, "audio push ended: " + e.toString());
                }
            }
        }, "ShareStream-audio").start();
    }

    /**
     * True only between startCapture finishing and stop(), while the pusher still reports pushing.
     */
    public boolean isStreaming() {
        return mRunning && mPusher != null && mPusher.isPushing();
    }

    /**
     * Takes effect on the next chunk the audio thread reads.
     */
    public void setMicrophoneMute(boolean isMute) {
        mMicrophoneMute = isMute;
    }

    /** Ends the stream and frees the capture; a screen-capture question still open is dropped. */
    public void stop() {
        // Cleared first so the worker threads stop pushing before their pusher, encoder and
        // recorder are released.
        mRunning = false;
        mPendingCallback = null;
        if (mPusher != null) {
            mPusher.stop();
            mPusher = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (Throwable e) {
                // never started
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (Throwable e) {
                // never started
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        // mProjection is cleared before projection.stop() so the onStop callback sees null and
        // does not call stop() again.
        MediaProjection projection = mProjection;
        mProjection = null;
        if (projection != null) {
            projection.stop();
        }
    }
}
