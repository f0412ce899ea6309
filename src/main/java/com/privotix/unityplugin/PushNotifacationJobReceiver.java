/*
 * Turns a broadcast with name, title and body extras into a JobScheduler job for
 * PushNotifacationJobService. The extras are copied into a PersistableBundle, and the job is set
 * to run 5 to 6 seconds later.
 */
package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

public class PushNotifacationJobReceiver extends BroadcastReceiver {

    private static final String TAG = "PushNotifacationJobReceiver";

    private static int mJobId = 0;

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            String name = bundle.getString("name");
            String title = bundle.getString("title");
            String body = bundle.getString("body");

            // A missing title or body returns without scheduling anything. The name may be null
            // and is still copied.
            if (body == null || body.length() == 0) {
                return;
            }
            if (title == null || title.length() == 0) {
                return;
            }

            PersistableBundle extras = new PersistableBundle();
            extras.putString("name", name);
            extras.putString("body", body);
            extras.putString("title", title);

            ComponentName componentName = new ComponentName(context.getPackageName(), PushNotifacationJobService.class.getName());
            // Static, as each broadcast gets a new receiver object, so each job of the process gets
            // its own id; a pending job with the same id would be replaced.
            JobInfo.Builder builder = new JobInfo.Builder(mJobId++, componentName);
            // The 5 second minimum latency and 6 second override deadline make the job run within
            // that window whatever other constraints apply.
            builder.setMinimumLatency(5 * 1000);
            builder.setOverrideDeadline(6 * 1000);
            builder.setExtras(extras);

            JobScheduler jobScheduler = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE));
            jobScheduler.schedule(builder.build());
            if(isOrderedBroadcast()) {
                setResultCode(Activity.RESULT_OK);
            }
        }catch(Exception e) {
		    if(Utile.isDebug()) {
                Utile.LogDebug(TAG, "onReceive,Exception :" + e);
            }
        }
	}
	
}
