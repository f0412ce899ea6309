/*
 * Stand-in for Firebase's FirebaseInstanceIdService (the push server client; the server is not here).
 * The server's token arrives as the service's start intent (action com.google.firebase.INSTANCE_ID_EVENT)
 * with the new token in the extra "token"; the service keeps it in FirebaseInstanceId and calls
 * onTokenRefresh. A start without a token changes nothing.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public static final String EXTRA_TOKEN = "token";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent == null ? null : intent.getStringExtra(EXTRA_TOKEN);
        if (token != null) {
            FirebaseInstanceId.getInstance().setToken(token);
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
