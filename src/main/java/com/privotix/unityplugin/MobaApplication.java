/*
 * Application subclass that locks every activity to sensor-driven landscape as it is created, and
 * then calls Utile.checkAppReplacingState with this application and true.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class MobaApplication extends Application {

    private static final String TAG = "MobaApplication";
    private static final boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Applied per activity inside onActivityCreated, so no activity needs its own
                // orientation code.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        });

        Utile.checkAppReplacingState(this, true);
    }

}
