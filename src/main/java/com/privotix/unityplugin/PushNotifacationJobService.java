/*
 * Runs the notification job scheduled by PushNotifacationJobReceiver. onStartJob posts a
 * one-second delayed task on the calling thread's Handler and returns true, so the job stays open.
 * The task reads the job extras, appends the body to static accumulated text and count, and posts
 * a single notification with id 1024 unless the app is in the foreground. The static text and
 * count are cleared only in onStartCommand.
 */
package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;

import java.util.List;

@SuppressLint("NewApi")
public class PushNotifacationJobService extends JobService {
    private static final String TAG = "PushNotifacationJobService";

    private static int notificationCount = 0;
    private static String notifacationText = "";

    /**
     * Same foreground test as in PushNotifacationAlarmService but with no try/catch, so an
     * exception reaches the caller's catch block.
     */
    public boolean isAppOnForeground(String packageName) {
        ActivityManager localActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        if (localActivityManager == null) return false;
        List<ActivityManager.RunningAppProcessInfo> appProcesses = localActivityManager.getRunningAppProcesses();
        if (appProcesses == null) return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    private void resetNotifacation() {
        notificationCount = 0;
        notifacationText = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        resetNotifacation();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // new Handler() binds to the current thread's Looper, so the runnable runs on the thread
        // that called onStartJob once 1000 ms have passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = getApplicationContext();
                    if (context == null) {
                        return;
                    }
                    //noinspection ResourceType
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm == null) {
                        return;
                    }
                    final String appPackageName = context.getPackageName();
                    if (isAppOnForeground(appPackageName)) {
                        return;
                    }

                    PersistableBundle bundle = params.getExtras();
                    if (bundle == null) {
                        return;
                    }

                    String enemyName = bundle.getString("name");
                    if (enemyName == null) {
                        enemyName = "defaultName";
                    }

                    String title = bundle.getString("title");
                    if (title == null || title.isEmpty()) {
                        return;
                    }

                    String body = bundle.getString("body");
                    if (body == null || body.isEmpty()) {
                        return;
                    }

                    int iIconId = context.getResources().getIdentifier("not", "drawable", appPackageName);

                    // If the string resource is missing, getIdentifier returns 0 and getString
                    // throws. The catch below then skips the notification on every API level, not
                    // only on O and later.
                    int channelidId = context.getResources().getIdentifier("notification_channelid", "string", appPackageName);
                    String channelId = context.getResources().getString(channelidId);

                    Intent intentClick = new Intent(context, NotificationClickReceiver.class);
                    intentClick.setAction("notification_clicked");
                    intentClick.putExtra("type", 1024);
                    Bundle bundle4Receiver = new Bundle();
                    bundle4Receiver.putString("name", enemyName);
                    intentClick.putExtra("NotificationClickReceiver-bundle", bundle4Receiver);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Incremented only once all checks have passed. Example: two jobs with bodies
                    // "X" and "Y" and no reset give a count of 2 and the text "X\nY".
                    notificationCount++;
                    if (notifacationText.length() > 0) {
                        notifacationText += "\n";
                        notifacationText += body;
                    } else {
                        notifacationText = body;
                    }
                    // From Android O on, a channel id is required. This path sets no big-text
                    // style and no default lights or sound, since the channel's settings govern
                    // those.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        nm.notify(1024, new Notification.Builder(context, channelId)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setContentTitle(title)
                                .setContentText(notifacationText)
                                .setTicker(title)
                                .setSmallIcon(iIconId)
                                .setGroup("_NOTIFACATIONS_")
                                .setNumber(notificationCount)
                                .setVisibility(Notification.VISIBILITY_PRIVATE)
                                .setChannelId(channelId)
                                .build());
                    }
                    else {
                        // Before O, the compat builder adds BigTextStyle so the multi-line
                        // accumulated text can expand, plus default lights and sound.
                        nm.notify(1024, new NotificationCompat.Builder(PushNotifacationJobService.this)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setContentTitle(title)
                                .setContentText(notifacationText)
                                .setTicker(title)
                                .setSmallIcon(iIconId)
                                .setGroup("_NOTIFACATIONS_")
                                .setNumber(notificationCount)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(notifacationText))
                                .setVisibility(Notification.VISIBILITY_PRIVATE)
                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                .build());
                    }
                }catch(Exception e) {
                    if(Utile.isDebug()) {
                        Utile.LogDebug(TAG, "onStartJob Exception " + e);
                    }
                    e.printStackTrace();
                }
                // Reports completion without rescheduling. It is reached after a notification is
                // posted or an exception is caught.
                jobFinished(params, false);
            }
        }, 1000);

        if(Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStartJob");
        }
        // True tells JobScheduler the work continues on another path until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStopJob");
        }
        // False asks the system not to reschedule a job that was stopped early.
        return false;
    }
}
