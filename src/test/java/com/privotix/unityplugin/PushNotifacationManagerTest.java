/*
 * Checks that the Firebase messaging and instance ID services pass tokens and messages to Unity,
 * addressed to the object name given to InitRemote. Each test starts a service with a Firebase
 * event intent and then reads the distinct Unity messages. deliver expects exactly one
 * OnFirebaseMessageReceived message and parses the JSON between its parentheses into an object
 * that the tests inspect field by field.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotifacationManagerTest {

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        // Addresses every later message to the Unity object PushObject.
        PushNotifacationManager.InitRemote("sender-1", "PushObject");
    }

    /** Each InitRemote adds one more listener to the services' static lists: count each message once. */
    private static List<String> received() {
        // A LinkedHashSet drops repeated messages while keeping the order in which they first
        // arrived.
        return new ArrayList<String>(new LinkedHashSet<String>(UnityPlayer.messages));
    }

    private static JSONObject deliver(Bundle message) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(message);
        // Calling create and then startCommand hands the event intent to the service.
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        List<String> received = received();
        assertEquals(1, received.size());
        String line = received.get(0);
        String prefix = "PushObject.OnFirebaseMessageReceived(";
        assertEquals(prefix, line.substring(0, prefix.length()));
        // Strips the prefix and the closing parenthesis, leaving only the JSON payload.
        return new JSONObject(line.substring(prefix.length(), line.length() - 1));
    }

    @Test
    public void tokenRefreshReachesUnityAndGetInstanceIdToken() {
        // The new token travels in the token extra.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").putExtra("token", "tok-42");
        Robolectric.buildService(MyFirebaseInstanceIdService.class, event).create().startCommand(0, 1);

        assertEquals(List.of("PushObject.OnFirebaseTokenRefreshed(tok-42)"), received());
        // The refreshed token is also kept and returned by GetInstanceIdToken.
        assertEquals("tok-42", PushNotifacationManager.GetInstanceIdToken());
    }

    @Test
    public void messageReachesUnityAsJson() throws Exception {
        Bundle data = new Bundle();
        data.putString("reward", "gold");
        Bundle notification = new Bundle();
        notification.putString("title", "Chess");
        notification.putString("body", "Your move");
        Bundle message = new Bundle();
        message.putString("from", "sender-1");
        message.putString("message_id", "m1");
        message.putLong("sent_time", 1234L);
        message.putInt("ttl", 60);
        message.putBundle("data", data);
        message.putBundle("notification", notification);

        // Snake-case bundle keys come out in camel case, so message_id becomes messageId and
        // sent_time becomes sentTime, while the data and notification bundles become nested
        // objects.
        JSONObject json = deliver(message);
        assertEquals("sender-1", json.getString("from"));
        assertEquals("m1", json.getString("messageId"));
        assertEquals(1234L, json.getLong("sentTime"));
        assertEquals(60, json.getInt("ttl"));
        assertEquals("gold", json.getJSONObject("data").getString("reward"));
        assertEquals("Chess", json.getJSONObject("notification").getString("title"));
        assertEquals("Your move", json.getJSONObject("notification").getString("body"));
        // A notification without a link still gets a link field holding an empty string.
        assertEquals("", json.getJSONObject("notification").getString("link"));
    }

    @Test
    public void dataOnlyMessageLeavesOutNotification() throws Exception {
        Bundle data = new Bundle();
        data.putString("reward", "gold");
        Bundle message = new Bundle();
        message.putString("from", "sender-1");
        message.putBundle("data", data);

        JSONObject json = deliver(message);
        assertEquals("gold", json.getJSONObject("data").getString("reward"));
        // Without a notification bundle, the JSON has no notification key at all.
        assertFalse(json.has("notification"));
    }
}
