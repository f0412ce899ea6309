/*
 * Drives the push plugin end to end under Robolectric. Pushes added through
 * PushNotifacationManager become AlarmManager alarms; a fired alarm reaches a receiver that
 * schedules a job, and the job service posts notification 1024 on channel "push". A second path, a
 * receiver plus an alarm service, is driven directly, and both paths are expected to stack bodies
 * and count them in one notification. setUp marks the app as a cached background process and
 * resets both services' shared stacked state before each test. Removal, daily repeat, click
 * handling and launch extras are checked against the shadow alarm manager and the started
 * activities.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private Activity activity;
    private AlarmManager alarmManager;
    private JobScheduler jobScheduler;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        alarmManager = activity.getSystemService(AlarmManager.class);
        jobScheduler = activity.getSystemService(JobScheduler.class);
        notificationManager = activity.getSystemService(NotificationManager.class);
        // Posting is suppressed while the process is in the foreground (see
        // nothingIsPostedInTheForegroundOrWithoutTitleOrBody), so each test starts as a cached
        // background process.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The stacked count and text are static in both services: start each test from none.
        Robolectric.buildService(PushNotifacationJobService.class).create().startCommand(0, 1);
        Robolectric.buildService(PushNotifacationAlarmService.class).create().startCommand(0, 1);
        // Gives the manager its context before any AddPush call;
        // launchExtrasAreTheStartingIntentsStrings calls it again with another activity.
        PushNotifacationManager.InitPushManager(activity);
    }

    /**
     * Replaces the shadow's process list with a single entry for this package at the given
     * importance.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = importance;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Builds the map AddPush reads. Delay is in seconds as a string, so "60" gives an alarm 60000
     * ms ahead. Repeat is off unless the caller overwrites it.
     */
    private static HashMap<String, String> push(String name, String title, String body, String delay) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("name", name);
        data.put("title", title);
        data.put("body", body);
        data.put("delay", delay);
        data.put("repeat", "false");
        return data;
    }

    /**
     * Reads the name extra from each scheduled alarm's pending intent and sorts the names, so
     * assertions do not depend on the order the alarms were set.
     */
    private List<String> alarmNames() {
        List<String> names = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            names.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("name"));
        }
        Collections.sort(names);
        return names;
    }

    /** Fires the next alarm and runs the job its receiver schedules, as the system would. */
    private void fireAlarmAndRunJob() {
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        runJobs();
    }

    /**
     * The first idle lets the receiver handle its broadcast and schedule a job. The scheduler does
     * not run jobs here, so each pending job is handed to a freshly created job service with its
     * own id and extras. The looper is then idled one second of virtual time for work the service
     * posts later.
     */
    private void runJobs() {
        ShadowLooper.idleMainLooper();
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            // Every job is expected to wait 5000 ms, the window within which broadcasts stack into
            // one notification.
            assertEquals(5000, job.getMinLatencyMillis());
            // Cancelling first keeps a later runJobs call from starting the same job again.
            jobScheduler.cancel(job.getId());
            JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
            Robolectric.buildService(PushNotifacationJobService.class).create().get().onStartJob(params);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void addPushPostsNotificationThroughAlarmAndJob() {
        long now = System.currentTimeMillis();
        // A delay of "60" should trigger about 60000 ms after now; the 1000 ms tolerance absorbs
        // the time between the two clock reads.
        PushNotifacationManager.AddPush(push("99", "Chess", "Your move", "60"));

        assertEquals(now + 60000, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime, 1000);
        fireAlarmAndRunJob();

        // The notification carries the push's title and body and posts on channel "push", which
        // has also been created on the manager. Its click intent is a broadcast to
        // NotificationClickReceiver that holds the push name in a bundle.
        Notification notification = shadowOf(notificationManager).getNotification(1024);
        assertEquals("Chess", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your move", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("push", notification.getChannelId());
        assertEquals("push", notificationManager.getNotificationChannel("push").getId());
        assertEquals(com.prirara.chess.resources.R.drawable.not, notification.getSmallIcon().getResId());
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationClickReceiver.class.getName(), click.getComponent().getClassName());
        assertEquals("notification_clicked", click.getAction());
        assertEquals("99", click.getBundleExtra("NotificationClickReceiver-bundle").getString("name"));
    }

    @Test
    public void jobPathStacksBodiesOfBroadcastsWithinTheJobDelay() {
        // The system hands each broadcast to a new receiver object.
        for (String body : new String[] {"first", "second"}) {
            // Both broadcasts reach the job receiver before any job runs, so a single run posts
            // both bodies.
            Intent broadcast = new Intent().putExtra("name", "n").putExtra("title", "Chess").putExtra("body", body);
            new PushNotifacationJobReceiver().onReceive(activity, broadcast);
        }
        runJobs();

        Notification notification = shadowOf(notificationManager).getNotification(1024);
        // Only membership of the lines is checked here, not their order, unlike the alarm path;
        // the count must still be 2.
        assertEquals(Set.of("first", "second"), Set.of(notification.extras.getString(Notification.EXTRA_TEXT).split("\n")));
        assertEquals(2, notification.number);
    }

    @Test
    public void nothingIsPostedInTheForegroundOrWithoutTitleOrBody() {
        // Three cases must post nothing: a foreground process, a null body and an empty title.
        // Importance goes back to cached before the last two, so only their own missing field can
        // stop them.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        PushNotifacationManager.AddPush(push("a", "Chess", "Your move", "1"));
        fireAlarmAndRunJob();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        PushNotifacationManager.AddPush(push("b", "Chess", null, "1"));
        fireAlarmAndRunJob();
        PushNotifacationManager.AddPush(push("c", "", "Your move", "1"));
        fireAlarmAndRunJob();

        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void removalsCancelWhatTheyName() {
        // Delays of 60, 120, 180 and 240 seconds give alarms in that order of trigger time.
        PushNotifacationManager.AddPush(push("a", "t", "b", "60"));
        PushNotifacationManager.AddPush(push("b", "t", "b", "120"));
        PushNotifacationManager.AddPush(push("c", "t", "b", "180"));
        PushNotifacationManager.AddPush(push("d", "t", "b", "240"));

        PushNotifacationManager.RemovePush("b");
        assertEquals(List.of("a", "c", "d"), alarmNames());
        // With a, c and d left, removing 2 leaves only d, the latest, so the removed ones are the
        // soonest alarms.
        PushNotifacationManager.RemoveVeryclosedNotifacation(2);
        assertEquals(List.of("d"), alarmNames());
        PushNotifacationManager.RemoveAllPush();
        assertEquals(List.of(), alarmNames());
    }

    @Test
    public void repeatIsDailyAndABadDelaySchedulesNothing() {
        // Repeat "true" must give a repeating alarm with a one-day interval. "soon" is not a
        // number of seconds, so no alarm is set for it.
        HashMap<String, String> daily = push("daily", "t", "b", "10");
        daily.put("repeat", "true");
        PushNotifacationManager.AddPush(daily);
        PushNotifacationManager.AddPush(push("bad", "t", "b", "soon"));

        assertEquals(List.of("daily"), alarmNames());
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarmManager).peekNextScheduledAlarm().interval);
    }

    @Test
    public void alarmPathStacksBodiesUnderOneNotification() {
        // The receiver only starts the alarm service. The test feeds each started intent to
        // onHandleIntent itself, so the work runs synchronously on this thread.
        PushNotifacationAlarmService service = Robolectric.buildService(PushNotifacationAlarmService.class).create().get();
        for (String body : new String[] {"first", "second"}) {
            Intent broadcast = new Intent().putExtra("name", "n").putExtra("title", "Chess").putExtra("body", body);
            new PushNotifacationAlarmReceiver().onReceive(activity, broadcast);
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(PushNotifacationAlarmService.class.getName(), started.getComponent().getClassName());
            service.onHandleIntent(started);
        }

        Notification notification = shadowOf(notificationManager).getNotification(1024);
        // On this path order is kept: bodies are joined with a newline in arrival order.
        assertEquals("first\nsecond", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, notification.number);
    }

    @Test
    public void alarmServiceEndsItsWorkerThreadWhenDestroyed() throws Exception {
        // The worker is found by diffing the live threads before and after create, keeping names
        // with the "IntentService[" prefix that IntentService gives its worker. Exactly one must
        // appear, and after destroy it must end within five seconds.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        ServiceController<PushNotifacationAlarmService> service = Robolectric.buildService(PushNotifacationAlarmService.class).create();
        Set<Thread> workers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        workers.removeAll(before);
        workers.removeIf(thread -> !thread.getName().startsWith("IntentService["));
        service.destroy();

        assertEquals(1, workers.size());
        for (Thread worker : workers) {
            worker.join(5000);
            assertFalse(worker.isAlive());
        }
    }

    @Test
    public void clickStartsLauncherWithName() {
        Bundle bundle = new Bundle();
        bundle.putString("name", "99");
        // The click receiver is reached by a real broadcast, and its launch is read from the
        // started activities.
        Intent click = new Intent(activity, NotificationClickReceiver.class).setAction("notification_clicked")
                .putExtra("type", 1024).putExtra("NotificationClickReceiver-bundle", bundle);
        activity.sendBroadcast(click);
        ShadowLooper.idleMainLooper();

        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.privotix.unityplugin.MobaGameMainActivityWithExtractor", launch.getComponent().getClassName());
        // the game activity's ParseDeeplink hands it on (MobaGameUnityActivityTest)
        assertEquals("99", launch.getBundleExtra("NotificationClickReceiver-bundle").getString("name"));

        // The same intent with the cancel action must start no activity.
        activity.sendBroadcast(new Intent(click).setAction("notification_cancelled"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void launchExtrasAreTheStartingIntentsStrings() {
        // Only String extras are expected in the JSON, so the int "count" is left out.
        Intent intent = new Intent().putExtra("campaign", "spring").putExtra("count", 3);
        Activity launched = Robolectric.buildActivity(Activity.class, intent).create().get();
        PushNotifacationManager.InitPushManager(launched);

        assertEquals("{\"campaign\":\"spring\"}", PushNotifacationManager.GetLaunchExtras());
    }
}
