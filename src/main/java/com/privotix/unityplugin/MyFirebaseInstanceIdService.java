/*
 * Keeps a static registry of token-refresh callbacks and calls each one when Firebase reports a
 * refreshed instance ID token. getToken reads the current token on demand. Adding, removing and
 * notifying all hold the class monitor, so a list change cannot interleave with a notification
 * pass.
 */
package com.privotix.unityplugin;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.ArrayList;
import java.util.List;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private final static String TAG = "MyFirebaseInstanceIdService";
    private static List<IFirebaseTokenRefreshedCallback> mTokenRefreshedCallbackList = new ArrayList<IFirebaseTokenRefreshedCallback>();

    public static synchronized void addListener(IFirebaseTokenRefreshedCallback callback) {
        if (callback == null) {
            return;
        }

        // Duplicates are ignored, so each callback is notified at most once per refresh.
        if (mTokenRefreshedCallbackList.contains(callback) == false) {
            mTokenRefreshedCallbackList.add(callback);
        }
    }

    public static synchronized void removeListener(IFirebaseTokenRefreshedCallback callback) {
        if (callback == null) {
            return;
        }

        if (mTokenRefreshedCallbackList.contains(callback) == true) {
            mTokenRefreshedCallbackList.remove(callback);
        }
    }

    public static String getToken() {
        String token = "";

        // Any Throwable from Firebase is caught and logged, and the caller then receives the
        // initial empty string.
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Throwable e) {
            e.printStackTrace();
            if (Utile.isDebug()) Utile.LogError(TAG, "getToken, Throwable: " + e.toString());
        }

        return token;
    }

    @Override
    public void onTokenRefresh() {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "onTokenRefresh");

        // Locks the same monitor as the static synchronized addListener and removeListener.
        synchronized (MyFirebaseInstanceIdService.class) {
            for (int i = 0; i < mTokenRefreshedCallbackList.size(); ++i) {
                IFirebaseTokenRefreshedCallback callback = mTokenRefreshedCallbackList.get(i);
                if (callback == null) {
                    continue;
                }

                // Each callback gets only a signal, not the token, and can call getToken to read
                // it.
                callback.onNotify();
            }
        }
    }

}
