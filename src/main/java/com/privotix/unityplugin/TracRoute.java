package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;

/**
 * Traces the hops to a host and sends them to the Unity game object UnityMessageObj.
 * Each hop is a probe with a growing time-to-live (InetAddress.isReachable, which uses an ICMP
 * echo where the process may send one and a TCP echo-port connect otherwise; no raw sockets of its
 * own). The hop that reaches the host is sent with the host's address; the hops before it, whose
 * routers answer only to ICMP, are sent as "*".
 *   OnTraceRouteHop: {"hop":1,"ip":"127.0.0.1","time":0} (time in ms)
 *   OnTraceRouteEnd: "reached", "unreached" (after 30 hops), "stopped" or "error: <text>"
 */
public class TracRoute {

    private static final String TAG = "TracRoute";
    private static final int MAX_HOPS = 30;

    public String UnityMessageObj = "";

    private volatile boolean mStopped = false;
    private volatile boolean mCancelled = false;

    public void StartTrac(final String host, final int timeoutEveryPkg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Trace(host, timeoutEveryPkg);
            }
        }, TAG).start();
    }

    /** Ends the trace after the probe under way; a cancel also drops the messages still to come. */
    public void StopTrac(boolean isCancel) {
        mCancelled = isCancel;
        mStopped = true;
    }

    private void Trace(String host, int timeoutEveryPkg) {
        String result = "unreached";
        try {
            InetAddress address = InetAddress.getByName(host);
            for (int ttl = 1; ttl <= MAX_HOPS; ttl++) {
                if (mStopped) {
                    result = "stopped";
                    break;
                }
                long begin = System.currentTimeMillis();
                boolean reached = address.isReachable(null, ttl, timeoutEveryPkg);
                long time = System.currentTimeMillis() - begin;
                Send("OnTraceRouteHop", "{\"hop\":" + ttl + ",\"ip\":\"" + (reached ? address.getHostAddress() : "*") + "\",\"time\":" + time + "}");
                if (reached) {
                    result = "reached";
                    break;
                }
            }
        } catch (Throwable e) {
            Utile.LogError(TAG, "Trace " + host + ", Throwable: " + e.toString());
            result = "error: " + e.toString();
        }
        Send("OnTraceRouteEnd", result);
    }

    private void Send(String method, String message) {
        if (!mCancelled) {
            UnityPlayer.UnitySendMessage(UnityMessageObj, method, message);
        }
    }
}
