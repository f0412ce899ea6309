/*
 * Tests FabricManager's crash reports, ANR capture, custom events and user fields. The handlers
 * and the init flag are static and outlive a test, so tearDown uninstalls the ANR and exception
 * handlers and clears the private flag. One test makes a worker thread die from an uncaught
 * exception and then sends an ANR broadcast; it checks that GetUncaughtException returns the
 * exception report first and the ANR report next. The event tests read the CustomEvents that
 * Answers logged and the user fields held by Crashlytics.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FabricManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the game activity's onDestroy does, and a fresh process for the next test. */
    @After
    public void tearDown() throws Exception {
        ANRHandler.getInstance().uninstall();
        ExceptionHandlerManager.Uninstall();
        // The flag is private and static, so it is cleared through reflection; without this, the
        // next test would begin with the flag still set.
        Field initialized = FabricManager.class.getDeclaredField("mIsFabricInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    /**
     * Names of the events Answers has logged, in the order they were logged.
     */
    private static List<String> logged() {
        List<String> names = new ArrayList<String>();
        for (CustomEvent event : Answers.getInstance().logged) {
            names.add(event.name);
        }
        return names;
    }

    @Test
    public void crashReportAskedBeforeInitIsEmpty() throws Exception {
        Field anrHandler = ANRHandler.class.getDeclaredField("mInstance"); // a new process: no handler yet
        anrHandler.setAccessible(true);
        anrHandler.set(null, null);
        // Before Init no report exists, so the call returns an empty string rather than failing.
        assertEquals("", FabricManager.GetUncaughtException(true));
    }

    @Test
    public void uncaughtExceptionAndAnrLeaveReportsExceptionFirst() throws Exception {
        FabricManager.SetDebug(true);
        FabricManager.Init(app);
        Thread worker = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom");
            }
        }, "worker");
        // join returns only after the worker has died, and its uncaught-exception handling runs on
        // that thread before it ends, so the report is in place before the ANR broadcast goes out.
        worker.start();
        worker.join();
        // The broadcast reaches the receiver once the main looper idles; the ANR text can show up
        // later, so the loop polls up to 100 times at 50 ms, about 5 s in all.
        app.sendBroadcast(new Intent("android.intent.action.ANR"));
        ShadowLooper.idleMainLooper();
        String anr = "";
        for (int i = 0; i < 100 && anr.isEmpty(); i++) {
            Thread.sleep(50);
            anr = ANRHandler.getInstance().getANRInfo(false);
        }
        for (String section : new String[] {"Device model: ", "Package name: com.prirara.chess",
                "device memory: ", "runtime memory: ", "intent: Intent { act=android.intent.action.ANR", "anrTrace: "}) {
            assertTrue(section, anr.contains(section));
        }

        // The flag decides whether a report is consumed: true returns the oldest report and
        // removes it, while false returns the next report and keeps it. So the exception comes
        // first, the ANR text comes twice, and then the result is empty.
        String exception = FabricManager.GetUncaughtException(true);
        assertTrue(exception, exception.contains("thread: worker")
                && exception.contains("java.lang.IllegalStateException: boom"));
        assertEquals(anr, FabricManager.GetUncaughtException(false));
        assertEquals(anr, FabricManager.GetUncaughtException(true));
        assertEquals("", FabricManager.GetUncaughtException(true));
    }

    @Test
    public void customEventsLowMemoryAndUserReachTheService() {
        FabricManager.Init(app);
        Answers.getInstance().logged.clear();
        HashMap<Object, Object> parameters = new HashMap<Object, Object>();
        parameters.put("level", "3");
        // This value is an Integer; only the String pair shows up in the logged attributes
        // ("{level=3}"), so non-string values are dropped.
        parameters.put("count", 5);
        FabricManager.CustomEvent("win", parameters);
        // Logged under "<name>-onLowMemory", which here is "Game-onLowMemory", and carries the
        // four memory figures checked below.
        FabricManager.OnLowMemory(app, "Game");
        FabricManager.SetUserIdentifier("id-7");
        FabricManager.SetUserName("Ann");
        FabricManager.SetUserEmail("ann@example.org");

        List<CustomEvent> events = Answers.getInstance().logged;
        assertEquals(Arrays.asList("win", "Game-onLowMemory"), logged());
        assertEquals("{level=3}", events.get(0).attributes.toString());
        assertTrue(events.get(1).attributes.keySet().containsAll(Arrays.asList("availMem", "totalMem", "maxMemory", "freeMemory")));
        Crashlytics crashlytics = Crashlytics.getInstance();
        assertEquals(Arrays.asList("id-7", "Ann", "ann@example.org"),
                Arrays.asList(crashlytics.core.userIdentifier, crashlytics.core.userName, crashlytics.core.userEmail));
    }

    @Test
    public void eventsBeforeInitUnnamedOrWithLowMemoryReportOffAreDropped() {
        // The service may already be up (an earlier Init): only FabricManager's own state stops these.
        Fabric.with(new Fabric.Builder(app).kits(new Crashlytics.Builder().build()).build());
        Answers.getInstance().logged.clear();
        // Both calls happen before FabricManager.Init, so neither is logged even though the
        // service is already running.
        FabricManager.CustomEvent("early", new HashMap<String, String>());
        FabricManager.OnLowMemory(app, "Early");
        assertTrue(logged().isEmpty());
        FabricManager.Init(app);

        // An empty or null event name is dropped, and the low-memory event is dropped while
        // reporting is off; a null parameter map is accepted, as "plain" shows.
        FabricManager.CustomEvent("", new HashMap<String, String>());
        FabricManager.CustomEvent(null, null);
        FabricManager.SetLowMemoryReportEnabled(false);
        FabricManager.OnLowMemory(app, "Off");
        // The switch is static and tearDown does not reset it, so it is turned back on here.
        FabricManager.SetLowMemoryReportEnabled(true);
        FabricManager.CustomEvent("plain", null);
        assertEquals(Arrays.asList("plain"), logged());
    }
}
