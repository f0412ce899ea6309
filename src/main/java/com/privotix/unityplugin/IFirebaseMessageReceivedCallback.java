package com.privotix.unityplugin;

import com.google.firebase.messaging.RemoteMessage;

/** Told by MyFirebaseMessagingService of each message received. */
public interface IFirebaseMessageReceivedCallback {
    void onNotify(RemoteMessage remoteMessage);
}
