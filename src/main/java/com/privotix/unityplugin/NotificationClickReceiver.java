/*
 * Handles broadcasts fired from a notification. For "notification_clicked" it starts the app's
 * launcher activity and passes on the "name" value from the incoming bundle. For
 * "notification_cancelled" it only logs. Other actions, including a missing one, do nothing beyond
 * the initial debug log.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationClickReceiver extends BroadcastReceiver {

    public static final String TAG = "NotificationClickReceiver";

    public static final String TYPE = "type";
    /**
     * Evaluates to "NotificationClickReceiver-bundle" and serves as the extra key on both the
     * incoming and outgoing intents.
     */
    public static final String BUNDLE = "NotificationClickReceiver" + "-" + "bundle";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action becomes "" so the equals checks below cannot fail on null.
        String action = intent.getAction();
        if (action == null) {
            action = "";
        }

        // The default -1 means no type was sent; the value is used only in logging.
        int type = intent.getIntExtra(TYPE, -1);

        String name = "";
        Bundle bundle = intent.getBundleExtra(BUNDLE);
        if (bundle != null) {
            // A missing or null name becomes "", so the relaunched activity always finds a string.
            name = bundle.getString("name");
            if (name == null) {
                name = "";
            }
        }

        if (Utile.isDebug()) Utile.LogDebug(TAG, "onReceive"
            + ", action: " + action
            + ", type: " + type
            + ", name: " + name
        );

        if (action.equals("notification_clicked") == true) {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "onReceive, notification_clicked");

            try {
                Context appContext = context.getApplicationContext();
                String packageName = appContext.getPackageName();
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity; the resulting exception is caught and logged below, and nothing is
                // started.
                String mainActivityName = appContext.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();

                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                // non-activity context. RESET_TASK_IF_NEEDED brings an existing task to the front
                // rather than adding to it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.setComponent(new ComponentName(packageName, mainActivityName));

                // A fresh bundle holds only the name, so any other values in the incoming bundle
                // are not forwarded.
                Bundle bundleExtras = new Bundle();
                bundleExtras.putString("name", name);
                i.putExtra(BUNDLE, bundleExtras);

                context.startActivity(i);
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogError(TAG, "onReceive, notification_clicked, Throwable: " + e.toString());
            }
        } else if (action.equals("notification_cancelled") == true) {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "onReceive, notification_cancelled");
        }
    }

}
