/*
 * Stand-in for EasyDarwin's EasyRTMP, the native RTMP pusher (its library is not here).
 * The library counts as usable once a non-empty licence key is set. initPush connects, on its own
 * thread, to the host and port (1935 by default) of the "rtmp://host[:port]/app/stream" address,
 * writes one line "publish <app/stream> <width>x<height> <fps> <bitrate>" and reports whether it
 * connected; push then sends each frame as type byte (0 video, 1 key video, 2 audio), timestamp
 * (long, ms), length (int) and bytes. A write failure ends the pushing. This is not the RTMP wire
 * format: the stand-in only carries the stream to the ingestion address.
 */
package org.easydarwin.easyrtmp.push;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class EasyRTMP {
    public static final int FRAME_VIDEO = 0;
    public static final int FRAME_VIDEO_KEY = 1;
    public static final int FRAME_AUDIO = 2;

    /** Set by the game to pause the stream; nothing is pushed while it is true. */
    public static volatile boolean bPause = false;

    private static volatile String sKey;

    public interface OnInitPusherCallback {
        void onCallback(boolean connected, String error);
    }

    private Socket mSocket;
    private DataOutputStream mOut;
    private volatile boolean mPushing;

    public static void setKey(String key) {
        sKey = key;
    }

    public static boolean isValidate() {
        return sKey != null && !sKey.isEmpty();
    }

    public void initPush(final String url, final int width, final int height, final int fps, final int bitrate,
                         final OnInitPusherCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isValidate()) {
                        throw new IOException("EasyRTMP: no valid key");
                    }
                    URI uri = new URI(url);
                    if (!"rtmp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                        throw new IOException("EasyRTMP: not an rtmp address: " + url);
                    }
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935), 5000);
                    synchronized (EasyRTMP.this) {
                        mSocket = socket;
                        mOut = new DataOutputStream(socket.getOutputStream());
                        mOut.write(("publish " + uri.getPath().replaceFirst("^/", "") + " " + width + "x" + height
                                + " " + fps + " " + bitrate + "\n").getBytes("UTF-8"));
                        mOut.flush();
                        mPushing = true;
                    }
                    callback.onCallback(true, "");
                } catch (Exception e) {
                    stop();
                    callback.onCallback(false, e.toString());
                }
            }
        }, "EasyRTMP-connect").start();
    }

    public boolean isPushing() {
        return mPushing;
    }

    public synchronized void push(int type, long timestampMs, byte[] data, int offset, int length) {
        if (!mPushing || bPause) {
            return;
        }
        try {
            mOut.writeByte(type);
            mOut.writeLong(timestampMs);
            mOut.writeInt(length);
            mOut.write(data, offset, length);
            mOut.flush();
        } catch (IOException e) {
            stop();
        }
    }

    public void stop() {
        mPushing = false;
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
