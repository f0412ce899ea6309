/*
 * Checks that a plain activity, which has no orientation code of its own, still requests sensor
 * landscape, so the setting is expected to come from outside the activity class.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobaApplicationTest {

    @Test
    public void everyActivityAsksForSensorLandscape() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
