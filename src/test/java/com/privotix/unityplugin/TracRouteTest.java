/*
 * Runs trace routes against the loopback address and checks the messages sent to the named Unity
 * object. The trace runs on a background thread named TracRoute, so the tests poll
 * UnityPlayer.messages until an OnTraceRouteEnd message arrives. The trace started through
 * MobaGameUnityActivity.TraceRt is shared, so a second TraceRt while one is running sends nothing
 * to its object.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracRouteTest {

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
    }

    /** The messages sent to Unity once the trace has sent its end. */
    private static List<String> messagesUntilEnd() throws InterruptedException {
        // 500 tries of 20 ms give a trace about ten seconds to end before the test fails.
        for (int i = 0; i < 500; i++) {
            synchronized (UnityPlayer.messages) {
                // The list is copied under its own lock and only the copy is inspected, since the
                // trace thread keeps appending.
                List<String> messages = new ArrayList<String>(UnityPlayer.messages);
                if (!messages.isEmpty() && messages.get(messages.size() - 1).contains(".OnTraceRouteEnd(")) {
                    return messages;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no end: " + UnityPlayer.messages);
    }

    @Test
    public void aTraceToThisMachineEndsAtTheFirstHopAndASecondTraceIsIgnored() throws Exception {
        MobaGameUnityActivity.TraceRt("127.0.0.1", 1000, "NetCheck");
        MobaGameUnityActivity.TraceRt("127.0.0.1", 1000, "Other");

        List<String> messages = messagesUntilEnd();
        // The shared trace is stopped once its end has been read.
        MobaGameUnityActivity.TraceStop(true);
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("NetCheck.OnTraceRouteHop({\"hop\":1,\"ip\":\"127.0.0.1\",\"time\":"));
        assertEquals("NetCheck.OnTraceRouteEnd(reached)", messages.get(1));
    }

    @Test
    public void stoppedCancelledAndFailedTracesSendNoHops() throws Exception {
        TracRoute cancelled = new TracRoute();
        cancelled.UnityMessageObj = "Cancelled";
        // StopTrac(true) before starting makes the trace send nothing at all, not even an end. So
        // the test waits by joining the thread rather than polling for an end.
        cancelled.StopTrac(true);
        cancelled.StartTrac("127.0.0.1", 1000);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TracRoute")) {
                thread.join();
            }
        }
        assertEquals("[]", UnityPlayer.messages.toString());

        TracRoute trac = new TracRoute();
        trac.UnityMessageObj = "NetCheck";
        // StopTrac(false) before starting skips the hops but still sends the end, with "stopped".
        trac.StopTrac(false);
        trac.StartTrac("127.0.0.1", 1000);
        assertEquals("[NetCheck.OnTraceRouteEnd(stopped)]", messagesUntilEnd().toString());

        UnityPlayer.messages.clear();
        trac = new TracRoute();
        trac.UnityMessageObj = "NetCheck";
        // The .invalid domain never resolves, so the trace ends at once with the
        // UnknownHostException and sends no hop.
        trac.StartTrac("no-such-host.invalid", 1000);
        List<String> messages = messagesUntilEnd();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("NetCheck.OnTraceRouteEnd(error: java.net.UnknownHostException"));
    }
}
