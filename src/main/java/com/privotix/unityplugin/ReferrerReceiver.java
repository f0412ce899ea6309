/*
 * Takes the install-referrer broadcast, logs its "referrer" extra when Utile.isDebug() is true,
 * and hands the same intent to the two imported SDK receivers in turn.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The referrer stays empty when the intent has no extras, and getString returns null when
        // the key is absent.
        String referrer = "";
        Bundle extras = intent.getExtras();
        if (extras != null) referrer = extras.getString("referrer");

        if (Utile.isDebug()) {
            Utile.LogDebug("ReferrerReceiver", "Referrer is: " + referrer);
        }

        // Catching Throwable means a failure in the first receiver, including a missing class,
        // still lets the second one run.
        try {
            new AdjustReferrerReceiver().onReceive(context, intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            new AppMeasurementInstallReferrerReceiver().onReceive(context, intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
