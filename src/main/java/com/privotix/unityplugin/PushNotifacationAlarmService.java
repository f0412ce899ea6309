/*
 * Turns an intent carrying title, body and name extras into one notification with a fixed id, and
 * shows nothing while the app is in the foreground. Bodies are appended into static text with a
 * running count. onStartCommand clears that state on each start, before the intent is queued.
 * Because of this, bodies only pile up for intents queued before the earlier ones are handled.
 * Tapping the notification broadcasts to NotificationClickReceiver with the name.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class PushNotifacationAlarmService  extends IntentService {

	 static final String TAG = "PushNotifacationAlarmService";
	 /**
	  * Static, so every instance shares it. Guarded by the synchronized methods of the running
	  * instance.
	  */
	 private static int notificationCount = 0;
	 private static String notifacationText = "";

	public PushNotifacationAlarmService() {
			super("PushNotifacationAlarmService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		resetNotifacation();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Synchronized on the same instance as onHandleIntent, so a reset cannot interleave with
	 * building a notification.
	 */
	private synchronized void resetNotifacation() {
		 notificationCount = 0;
		 notifacationText = ""; 
	}

	/**
	 * True only when a process named exactly packageName is at IMPORTANCE_FOREGROUND. A null
	 * service, a null list or any Throwable gives false.
	 */
	public boolean isAppOnForeground(String packageName) {
		try {

			ActivityManager localActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			if (localActivityManager == null) return false;
			List<ActivityManager.RunningAppProcessInfo> appProcesses = localActivityManager.getRunningAppProcesses();
			if (appProcesses == null) return false;
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogDebug(TAG, "isAppOnForeground, Throwable: " + e.toString());
			}
		}

		return false;
	}

	 @Override
	 protected synchronized void onHandleIntent(Intent intent)
	 {
		 if(intent==null)
		 {
			 return;
		 }
		 
		 try{

		     Context context = getApplicationContext();
		     if(context==null)
		     {
		    	 return;
		     }
		     final String appPackageName = context.getPackageName();
		     NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		     if(nm==null)
		     {
		    	 return;
		     }
				// While the app is in the foreground nothing is posted, and the count and text
				// stay as they were.
				if (isAppOnForeground(appPackageName)) return;

		     Bundle bundle = intent.getExtras();
		     if(bundle==null)
		     {
		    	 return;
		     } 

		    String enemyName = bundle.getString("name");
			if(enemyName == null)
			{
				enemyName = "defaultName";
			}	     
			
			String title = bundle.getString("title");
			// A missing title or body skips the notification and leaves the accumulated state
			// unchanged.
			if(title == null || title.isEmpty())
			{
				return;
			}

			String body = bundle.getString("body");
			if(body == null || body.isEmpty())
			{
				return;
			}

			// Example: bodies "X" then "Y" with no reset between them give a count of 2 and the
			// text "X\nY".
			notificationCount++;
			if(notifacationText.length()>0)
			{
				notifacationText+="\n";
				notifacationText+=body;
			}
			else
			{
				notifacationText = body;
			}
			 
			 // getIdentifier returns 0 when no such drawable exists.
			 int iIconId = context.getResources().getIdentifier("not", "drawable", appPackageName);
			 
			 Intent intentClick = new Intent(this, NotificationClickReceiver.class);
			 intentClick.setAction("notification_clicked");
			 intentClick.putExtra("type", 1024);
			 Bundle bundle4Receiver = new Bundle();
			 bundle4Receiver.putString("name", enemyName);
			 intentClick.putExtra("NotificationClickReceiver-bundle", bundle4Receiver);
			 // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			 // PendingIntent, whose name extra is replaced by the latest one.
			 PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
			 
			 // The fixed id 1024 makes each post replace the previous notification, which then
			 // shows the accumulated text and count.
			 nm.notify(1024 , new NotificationCompat.Builder(this)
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
		 catch(Exception e)
		 {
			 if(Utile.isDebug()) {
				 Utile.LogDebug(TAG, "onHandleIntent Exception " + e);
			 }
			 e.printStackTrace();
		 }
		 
	 }
		 
	 @Override
	 public void onDestroy()
	 {
		 super.onDestroy();
	 }
}
