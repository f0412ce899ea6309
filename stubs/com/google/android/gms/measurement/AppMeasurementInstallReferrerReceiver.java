/*
 * Stand-in for Google's app-measurement install-referrer receiver (the measurement service is not
 * here). It keeps the "referrer" extra of each INSTALL_REFERRER broadcast in `referrers`, in order,
 * where the service would record it; other broadcasts are ignored.
 */
package com.google.android.gms.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AppMeasurementInstallReferrerReceiver extends BroadcastReceiver {

    /** The referrer of each install-referrer broadcast received, oldest first. */
    public static final List<String> referrers = new ArrayList<String>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        synchronized (referrers) {
            referrers.add(referrer);
        }
    }
}
