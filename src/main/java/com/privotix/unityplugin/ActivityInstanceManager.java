package com.privotix.unityplugin;

import android.app.Activity;

/**
 * Keeps the activity that set up the game's environment, for helpers that have no context.
 */
public class ActivityInstanceManager {

    private static Activity mCurrentActivity = null;

    public static void SetupEnvironment(Activity activity) {
        mCurrentActivity = activity;
    }

    public static Activity GetCurrentActivity() {
        return mCurrentActivity;
    }
}
