/*
 * Stand-in for Firebase's FirebaseMessagingService (the push server client; the server is not here).
 * Each event of the server arrives as the service's start intent (action com.google.firebase.MESSAGING_EVENT)
 * whose extras are the message (see RemoteMessage). "message_type" picks the callback:
 * "deleted_messages", "send_event" or "send_error" (with "message_id" and "error"); any other is a message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            String type = extras.getString("message_type", "");
            if (type.equals("deleted_messages")) {
                onDeletedMessages();
            } else if (type.equals("send_event")) {
                onMessageSent(extras.getString("message_id"));
            } else if (type.equals("send_error")) {
                onSendError(extras.getString("message_id"), new Exception(extras.getString("error")));
            } else {
                onMessageReceived(new RemoteMessage(extras));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
