/*
 * Tests how LBSManager picks a location provider and sends fixes to Unity as
 * "LBS.OnLocation(lat|lon)". setUp grants fine location, turns every provider off, and registers
 * the "LBS" object with its "OnLocation" method, so each test turns on only the providers it
 * needs. With true, the last known fix is reported at once. With false, a listener waits for one
 * update and is then removed. Since that listener may register only after GetLocation returns, the
 * tests poll for it before simulating fixes.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LBSManagerTest {

    private Activity activity;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted so that the provider queries and listener registration are allowed under
        // Robolectric.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        locations = shadowOf(manager);
        // Every provider starts off, so a fix can come only from a provider the test has turned
        // on.
        for (String provider : manager.getAllProviders()) {
            locations.setProviderEnabled(provider, false);
        }
        LBSManager.SetLBSManager("LBS", "OnLocation");
    }

    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void lastKnownFixReachesUnity() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The last known network fix is reported right away, with the coordinates joined by "|".
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.2304, 121.4737));
        LBSManager.GetLocation(activity, true);
        assertEquals(Arrays.asList("LBS.OnLocation(31.2304|121.4737)"), UnityPlayer.messages);
    }

    @Test
    public void networkBeforeGpsAndOneUpdatePerRequest() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 2));
        // With only GPS on, its fix is used; once network is also on, the network fix (3|4) wins
        // even though GPS is still on.
        LBSManager.GetLocation(activity, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 3, 4));
        LBSManager.GetLocation(activity, true);

        // Without the last known fix: one update from the network provider, then the listener goes.
        LBSManager.GetLocation(activity, false);
        // Listener registration may lag behind the call, so this waits up to 100 rounds of 20 ms
        // for a network request to appear.
        for (int i = 0; i < 100 && locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The GPS fix is ignored because the listener is on the network provider only; the second
        // network fix (9|9) is ignored because the listener was removed after 5|6.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 7, 8));
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 5, 6));
        ShadowLooper.idleMainLooper();
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 9, 9));
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("LBS.OnLocation(1.0|2.0)", "LBS.OnLocation(3.0|4.0)", "LBS.OnLocation(5.0|6.0)"), UnityPlayer.messages);
        // No request is left on the network provider once the one update has arrived.
        assertEquals(Collections.emptyList(), locations.getLocationRequests(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    public void twoPendingRequestsBothStopAtTheFirstFix() throws Exception {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LBSManager.GetLocation(activity, false);
        LBSManager.GetLocation(activity, false);
        // Waits until both requests are registered, so that the single fix below reaches both of
        // them.
        for (int i = 0; i < 100 && locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size() < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 5, 6));
        ShadowLooper.idleMainLooper();
        // Both requests end at the first fix, yet only one message reaches Unity.
        assertEquals(Arrays.asList("LBS.OnLocation(5.0|6.0)"), UnityPlayer.messages);
        assertEquals(Collections.emptyList(), locations.getLocationRequests(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    public void missingProvidersAreReported() {
        // With every provider off, the message has an empty argument; with only the passive
        // provider on, it reports "NoProvider".
        LBSManager.GetLocation(activity, true);
        locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        LBSManager.GetLocation(activity, true);
        assertEquals(Arrays.asList("LBS.OnLocation()", "LBS.OnLocation(NoProvider)"), UnityPlayer.messages);
    }
}
