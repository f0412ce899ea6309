/*
 * Checks that the network state receiver, registered here by hand for the connectivity broadcast,
 * sets its Wi-Fi, mobile and VPN flags from the connected networks on each broadcast. On each
 * broadcast it also sends every listener added through the static AddListener a Unity message of
 * the form object.method(). Each test starts from an empty network list and an empty message list,
 * and tearDown removes the shared callback because the listener list is reached through static
 * calls and outlives the test instance.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    private Application app;
    private ShadowConnectivityManager connectivity;
    /**
     * Addresses Unity object Net and method OnNetworkChanged, so each broadcast produces the
     * message Net.OnNetworkChanged().
     */
    private final NetworkStateChangedCallback callback = new NetworkStateChangedCallback("Net", "OnNetworkChanged");

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        app = RuntimeEnvironment.getApplication();
        connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        // Registered as the game activity does in onResume.
        app.registerReceiver(new NetworkStateReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        NetworkStateReceiver.AddListener(callback);
    }

    @After
    public void tearDown() {
        NetworkStateReceiver.RemoveListener(callback);
    }

    /**
     * Adds a network with the given id and legacy type, marked CONNECTED or DISCONNECTED in both
     * its detailed and its coarse state.
     */
    private void connect(int netId, int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        connectivity.addNetwork(ShadowNetwork.newInstance(netId), info);
    }

    private void broadcast() {
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // The receiver runs on the main looper, so the broadcast lands only once the looper idles.
        ShadowLooper.idleMainLooper();
    }

    private String flags() {
        // Reads as Wi-Fi, mobile, then VPN; for example true false false.
        return NetworkStateReceiver.isWIFIConnected() + " " + NetworkStateReceiver.isMobileConnected() + " " + NetworkStateReceiver.isVPNConnected();
    }

    @Test
    public void connectivityChangeReachesUnity() {
        connect(1, ConnectivityManager.TYPE_WIFI, true);
        broadcast();
        assertEquals("true false false", flags());
        assertEquals(Arrays.asList("Net.OnNetworkChanged()"), UnityPlayer.messages);
    }

    @Test
    public void flagsAreRebuiltFromConnectedNetworksOnEachBroadcast() {
        connect(1, ConnectivityManager.TYPE_WIFI, true);
        broadcast();
        // Networks are cleared before the second round, so the earlier connected Wi-Fi cannot
        // carry over.
        connectivity.clearAllNetworks();
        // A disconnected Wi-Fi leaves the Wi-Fi flag false, and Ethernet sets none of the three
        // flags, so the result is false true true.
        connect(2, ConnectivityManager.TYPE_WIFI, false);
        connect(3, ConnectivityManager.TYPE_MOBILE, true);
        connect(4, ConnectivityManager.TYPE_VPN, true);
        connect(5, ConnectivityManager.TYPE_ETHERNET, true);
        broadcast();
        assertEquals("false true true", flags());
        // With no networks at all, every flag turns off.
        connectivity.clearAllNetworks();
        broadcast();
        assertEquals("false false false", flags());
        // Listeners hear every broadcast, changed or not.
        assertEquals(3, UnityPlayer.messages.size());
    }

    @Test
    public void emptyOrRemovedCallbacksSendNothing() {
        // A callback with an empty object name or a null method sends nothing, and the removed
        // shared callback no longer hears broadcasts, so the message list stays empty.
        NetworkStateChangedCallback unnamed = new NetworkStateChangedCallback("", "OnNetworkChanged");
        NetworkStateChangedCallback noMethod = new NetworkStateChangedCallback("Net", null);
        NetworkStateReceiver.AddListener(unnamed);
        NetworkStateReceiver.AddListener(noMethod);
        NetworkStateReceiver.RemoveListener(callback);
        broadcast();
        NetworkStateReceiver.RemoveListener(unnamed);
        NetworkStateReceiver.RemoveListener(noMethod);
        assertEquals(0, UnityPlayer.messages.size());
    }
}
