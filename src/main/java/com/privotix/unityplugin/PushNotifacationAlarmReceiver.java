/*
 * Forwards each received broadcast to PushNotifacationAlarmService through
 * WakefulBroadcastReceiver, which holds a wake lock while the service starts.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PushNotifacationAlarmReceiver extends WakefulBroadcastReceiver {
	static final String TAG = "PushNotifacationAlarmReceiver";

	@Override
	public void onReceive (Context context, Intent intent)
	{
		try {
			Utile.LogDebug(TAG, "onReceive, context: " + context + ", intent: " + intent);
		} catch (Throwable e) {}
		try {
            // setComponent changes the incoming intent itself, so its extras reach the service
            // unchanged.
            startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), PushNotifacationAlarmService.class.getName())));
            if(isOrderedBroadcast()) {
                setResultCode(Activity.RESULT_OK);
            }
        }
        catch(Throwable e)
        {
		    e.printStackTrace();
        }
	}

}
