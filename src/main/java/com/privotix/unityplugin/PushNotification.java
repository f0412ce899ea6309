package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local notifications for Unity. Each push is an alarm, one per name, that fires a broadcast with
 * name, title and body. Below API 26 the broadcast goes to PushNotifacationAlarmReceiver, whose
 * service is started from the background; from API 26 on a background service may not be started,
 * so it goes to PushNotifacationJobReceiver, whose job service posts on the notification channel.
 * The pending names and their times are kept in preferences, so a later process can cancel them.
 */
public class PushNotification {
    static final String TAG = "PushNotification";
    static final String PREFS = "PushNotification";

    private static final PushNotification sInstance = new PushNotification();

    private Context mContext;
    private String mRemoteId = "";
    private String mLaunchNotification = "";
    private String mLaunchExtras = "";

    public static PushNotification getInstance() {
        return sInstance;
    }

    /** Keeps the application context, creates the channel the job service posts on and reads the launch intent's extras. */
    public void init(Activity activity) {
        mContext = activity.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = mContext.getString(mContext.getResources().getIdentifier("notification_channelid", "string", mContext.getPackageName()));
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(channelId, Utile.getApplicationName(mContext), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Bundle extras = activity.getIntent() == null ? null : activity.getIntent().getExtras();
        JSONObject json = new JSONObject();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    try { json.put(key, value); } catch (Exception e) {}
                }
            }
        }
        mLaunchExtras = json.toString();
    }

    /** The remote id (the push sender) is kept for the log; tokens and messages come through the Firebase services. */
    public void initRemote(String remoteId) {
        mRemoteId = remoteId;
        if (Utile.isDebug()) Utile.LogDebug(TAG, "initRemote: " + mRemoteId);
    }

    /** Keys: name, title, body, delay (seconds), repeat ("true": again every day); priority, sound and badge are not used here. */
    public void createPushNotifacation(HashMap<String, String> data) {
        try {
            String name = data.get("name");
            String delay = data.get("delay");
            long at = System.currentTimeMillis() + 1000L * (delay == null || delay.isEmpty() ? 0 : Long.parseLong(delay.trim()));
            long interval = "true".equalsIgnoreCase(data.get("repeat")) ? AlarmManager.INTERVAL_DAY : 0;

            Intent intent = pushIntent(String.valueOf(name));
            intent.putExtra("name", name);
            intent.putExtra("title", data.get("title"));
            intent.putExtra("body", data.get("body"));
            PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (interval > 0) {
                am.setRepeating(AlarmManager.RTC_WAKEUP, at, interval, operation);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, at, operation);
            }
            prefs().edit().putString(String.valueOf(name), at + "," + interval).apply();
        } catch (Throwable e) {
            Utile.LogError(TAG, "createPushNotifacation, Throwable: " + e.toString());
        }
    }

    public void removePushNotifacation(String name) {
        cancel(String.valueOf(name));
    }

    public void removeAllNotifacation() {
        for (String name : new ArrayList<String>(prefs().getAll().keySet())) {
            cancel(name);
        }
    }

    /** Cancels the given number of pending pushes that come soonest. */
    public void removeTimecloseNotifacation(int count) {
        long now = System.currentTimeMillis();
        List<String> pending = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            String[] parts = String.valueOf(entry.getValue()).split(",");
            long at = Long.parseLong(parts[0]), interval = Long.parseLong(parts[1]);
            if (at < now && interval > 0) at += ((now - at) / interval + 1) * interval;
            if (at < now) {
                prefs().edit().remove(entry.getKey()).apply(); // a one-time push that has fired
            } else {
                pending.add(String.format("%020d", at) + entry.getKey());
            }
        }
        Collections.sort(pending);
        for (int i = 0; i < count && i < pending.size(); i++) {
            cancel(pending.get(i).substring(20));
        }
    }

    public void setLaunchNotification(String name) {
        mLaunchNotification = name;
    }

    public String getLaunchNotification() {
        return mLaunchNotification;
    }

    public String getLaunchExtras() {
        return mLaunchExtras;
    }

    private void cancel(String name) {
        PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, pushIntent(name), PendingIntent.FLAG_NO_CREATE);
        if (operation != null) {
            ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
            operation.cancel();
        }
        prefs().edit().remove(name).apply();
    }

    /** One broadcast per name: the name is the intent's data, so the alarms of two names never replace each other. */
    private Intent pushIntent(String name) {
        Class<?> receiver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PushNotifacationJobReceiver.class : PushNotifacationAlarmReceiver.class;
        return new Intent(mContext, receiver).setData(Uri.fromParts("push", name, null));
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
