/*
 * Checks that one INSTALL_REFERRER broadcast to this package reaches both attribution receivers.
 * The Adjust receiver records the referrer decoded into key-value pairs, while the measurement
 * receiver records the raw string. Their static referrers lists persist between tests, so setUp
 * empties them.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AdjustReferrerReceiver.referrers.clear();
        AppMeasurementInstallReferrerReceiver.referrers.clear();
    }

    private void sendInstallReferrer(String referrer) {
        // The broadcast is limited to this package, and the looper is idled so both receivers run
        // before the asserts.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", referrer));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void installReferrerReachesBothAttributionReceivers() {
        sendInstallReferrer("utm_source%3Dplay%26utm_medium%3Dad");
        assertEquals("[{utm_source=play, utm_medium=ad}]", AdjustReferrerReceiver.referrers.toString());
        assertEquals(Arrays.asList("utm_source%3Dplay%26utm_medium%3Dad"), AppMeasurementInstallReferrerReceiver.referrers);
    }

    @Test
    public void secondReceiverGetsTheReferrerWhenTheFirstThrows() {
        // The "%zz" escape cannot be decoded, so the first receiver records nothing, yet the
        // second still gets the raw string.
        sendInstallReferrer("utm_source=%zz");
        assertEquals(0, AdjustReferrerReceiver.referrers.size());
        assertEquals(Arrays.asList("utm_source=%zz"), AppMeasurementInstallReferrerReceiver.referrers);
    }
}
