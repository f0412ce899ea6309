/*
 * Receives Firebase Cloud Messaging messages, logs their fields when debugging is on, and hands
 * each RemoteMessage to every registered callback. Callbacks are kept in a static list guarded by
 * the class monitor, which addListener, removeListener and onMessageReceivedNotify all share.
 * Deleted-message, sent and send-error events are only logged.
 */
package com.privotix.unityplugin;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";
    private static List<IFirebaseMessageReceivedCallback> mFirebaseMessageReceivedCallbackList = new ArrayList<IFirebaseMessageReceivedCallback>();

    /**
     * Null callbacks and ones already in the list are ignored, so one callback never receives the
     * same message twice.
     */
    public static synchronized void addListener(IFirebaseMessageReceivedCallback callback) {
        if (callback == null) {
            return;
        }

        if (mFirebaseMessageReceivedCallbackList.contains(callback) == false) {
            mFirebaseMessageReceivedCallbackList.add(callback);
        }
    }

    public static synchronized void removeListener(IFirebaseMessageReceivedCallback callback) {
        if (callback == null) {
            return;
        }

        if (mFirebaseMessageReceivedCallbackList.contains(callback) == true) {
            mFirebaseMessageReceivedCallbackList.remove(callback);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onMessageReceived"
                    + ", messageType: " + remoteMessage.getMessageType()
                    + ", messageId: " + remoteMessage.getMessageId()
                    + ", sentTime: " + remoteMessage.getSentTime()
                    + ", from: " + remoteMessage.getFrom()
                    + ", to: " + remoteMessage.getTo()
                    + ", ttl: " + remoteMessage.getTtl()
            );
        }

        // The notification pass sits inside this try. A callback that throws is logged here, and
        // any callbacks after it in the list are skipped for that message.
        try {
            Map<String, String> datas = remoteMessage.getData();
            if ((datas != null) && (Utile.isDebug() == true)) {
                Utile.LogDebug(TAG, "onMessageReceived, datas: " + datas);
            }

            // getNotification is null for data-only messages, so the null check keeps the detail
            // logging from failing.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if ((notification != null) && (Utile.isDebug() == true)) {
                Utile.LogDebug(TAG, "onMessageReceived, notification"
                    + ", title: " + notification.getTitle()
                    + ", body: " + notification.getBody()
                    + ", icon: " + notification.getIcon()
                    + ", sound: " + notification.getSound()
                    + ", tag: " + notification.getTag()
                    + ", color: " + notification.getColor()
                    + ", clickAction: " + notification.getClickAction()
                    + ", link: " + notification.getLink()
                );
            }

            // Runs whether the message carried data, a notification or both; callbacks get the
            // whole RemoteMessage.
            onMessageReceivedNotify(remoteMessage);
        } catch (Throwable e) {
            e.printStackTrace();
            if (Utile.isDebug()) Utile.LogError(TAG, "onMessageReceived, Throwable: " + e.toString());
        }
    }

    @Override
    public void onDeletedMessages() {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onDeletedMessages");
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onMessageSent, msgId: " + msgId);
        }
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onSendError, msgId: " + msgId + ", exception: " + exception.toString());
        }
    }

    /**
     * Holding the class monitor while iterating keeps addListener and removeListener from changing
     * the list mid-loop on other threads.
     */
    private static synchronized void onMessageReceivedNotify(RemoteMessage message) {
        for (int i = 0; i < mFirebaseMessageReceivedCallbackList.size(); ++i) {
            IFirebaseMessageReceivedCallback callback = mFirebaseMessageReceivedCallbackList.get(i);
            if (callback == null) {
                continue;
            }

            callback.onNotify(message);
        }
    }

}
