package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces the hops to a host and sends them to the Unity game object UnityMessageObj.
 * Each hop is one probe of the system's ping with a growing time-to-live
 * (ping -n -c 1 -t <ttl> -W <seconds> <address>): a router on the way answers "From <address> ...",
 * the host "... bytes from <address>"; a hop that answers nothing in time is sent as "*".
 *   OnTraceRouteHop: {"hop":1,"ip":"127.0.0.1","time":0} (time in ms)
 *   OnTraceRouteEnd: "reached", "unreached" (after 30 hops), "stopped" or "error: <text>"
 */
public class TracRoute {

    private static final String TAG = "TracRoute";
    private static final int MAX_HOPS = 30;
    /** ping's answer from a router ("From 10.0.0.1 icmp_seq=1 Time to live exceeded") or the host ("64 bytes from 127.0.0.1: ..."). */
    private static final Pattern ANSWER = Pattern.compile("(From|bytes from) (\\S+?):? ");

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
                String ip = "*";
                boolean reached = false;
                Process ping = new ProcessBuilder("ping", "-n", "-c", "1", "-t", String.valueOf(ttl),
                        "-W", String.valueOf(Math.max(1, (timeoutEveryPkg + 999) / 1000)), address.getHostAddress())
                        .redirectErrorStream(true).start();
                BufferedReader output = new BufferedReader(new InputStreamReader(ping.getInputStream()));
                String last = "";
                for (String line; (line = output.readLine()) != null; last = line) {
                    Matcher answer = ANSWER.matcher(line);
                    if (ip.equals("*") && answer.find()) {
                        ip = answer.group(2);
                        reached = answer.group(1).equals("bytes from");
                    }
                }
                if (ping.waitFor() > 1) { // 1: no answer; above: ping itself failed
                    throw new IOException(last);
                }
                long time = System.currentTimeMillis() - begin;
                Send("OnTraceRouteHop", "{\"hop\":" + ttl + ",\"ip\":\"" + ip + "\",\"time\":" + time + "}");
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
