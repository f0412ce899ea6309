/*
 * Stand-in for Adjust's install-referrer receiver (the Adjust attribution service is not here).
 * It reads the broadcast's "referrer" extra as the URL-encoded "key=value&..." text that it is,
 * decodes it, and keeps the parameters in `referrers`, in order, where the service would send them.
 * A referrer that does not decode makes it throw, as URLDecoder does.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdjustReferrerReceiver extends BroadcastReceiver {

    /** The decoded parameters of each referrer received, oldest first. */
    public static final List<Map<String, String>> referrers = new ArrayList<Map<String, String>>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        try {
            for (String pair : URLDecoder.decode(referrer, "UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        synchronized (referrers) {
            referrers.add(parameters);
        }
    }
}
