/*
 * Checks the permission bridge to Unity. RequestUserPermissions takes a semicolon-separated list;
 * it reports at once when the permissions are already granted or the API level is below 23, and
 * otherwise asks the system for one permission with request code 10001. onRequestPermissionsResult
 * turns the answer into a RequestSuccess or RequestFailed message of name|code pairs joined by
 * semicolons. The rationale switch is set through a static call, so tearDown turns it off again
 * for later tests.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    private Activity activity;

    @Before
    public void setUp() {
        // Recorded Unity messages are static, so each test starts from an empty list.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        PermissionManager.SetShowRationale(false);
    }

    @Test
    public void requestAndAnswerReachUnity() {
        // Only the first permission not yet granted is requested: with neither granted,
        // CAMERA;LOCATION asks for CAMERA alone.
        PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + LOCATION);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10001, request.requestCode);
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);

        // Feeding the recorded request back with result 0 yields RequestSuccess(CAMERA|0).
        PermissionManager.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        assertEquals(Arrays.asList("PermissionManagerPlugin.RequestSuccess(" + CAMERA + "|0)"), UnityPlayer.messages);
    }

    @Test
    public void grantedPermissionsSucceedWithoutAsking() {
        // The test app targets SDK 30, so runtime permissions apply.
        assertEquals(30, PermissionManager.GetTargetSdkVersion(activity));
        assertFalse(PermissionManager.IsPermissionGranted(activity, CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, LOCATION);
        assertTrue(PermissionManager.IsPermissionGranted(activity, CAMERA));

        // With both permissions granted nothing is requested, and both are reported with code 0 in
        // the order given.
        PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + LOCATION);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("PermissionManagerPlugin.RequestSuccess(" + CAMERA + "|0;" + LOCATION + "|0)"), UnityPlayer.messages);
    }

    @Test
    public void rationaleIsSentToUnityOnlyWhenAskedFor() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(PermissionManager.ShouldShowRequestPermissionRationale(activity, CAMERA));

        // With the switch on and the system asking for a rationale, Unity gets
        // ShowRationale(CAMERA|-1) instead of a request being made.
        PermissionManager.SetShowRationale(true);
        PermissionManager.RequestUserPermissions(activity, CAMERA);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("PermissionManagerPlugin.ShowRationale(" + CAMERA + "|-1)"), UnityPlayer.messages);

        // Once Unity has shown its rationale, this call requests the permission directly.
        PermissionManager.RequestPermissionsAfterShowRationale(activity, CAMERA);
        assertArrayEquals(new String[] {CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        PermissionManager.SetShowRationale(false);
        // With the switch off no ShowRationale message is sent; from LOCATION;CAMERA only LOCATION
        // is requested, and the message count stays at one.
        PermissionManager.RequestUserPermissions(activity, LOCATION + ";" + CAMERA);
        assertArrayEquals(new String[] {LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void deniedEmptyAndForeignAnswersFail() {
        // An empty list and a null list each fail with an empty name and code -1, and nothing is
        // requested.
        PermissionManager.RequestUserPermissions(activity, "");
        PermissionManager.RequestPermissionsAfterShowRationale(activity, null);
        // A mixed answer fails and lists only LOCATION|-1, leaving out both the granted CAMERA and
        // the unknown name C.
        PermissionManager.onRequestPermissionsResult(10001, new String[] {CAMERA, LOCATION, "C"}, new int[] {0, -1, -1});
        // Null arrays give RequestFailed() with nothing inside, empty arrays give
        // RequestFailed(|-1), and request code 42 is ignored, so six calls yield five messages.
        PermissionManager.onRequestPermissionsResult(10001, null, null);
        // an interrupted request answers with empty arrays
        PermissionManager.onRequestPermissionsResult(10001, new String[0], new int[0]);
        PermissionManager.onRequestPermissionsResult(42, new String[] {CAMERA}, new int[] {0});
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList(
                "PermissionManagerPlugin.RequestFailed(|-1)",
                "PermissionManagerPlugin.RequestFailed(|-1)",
                "PermissionManagerPlugin.RequestFailed(" + LOCATION + "|-1)",
                "PermissionManagerPlugin.RequestFailed()",
                "PermissionManagerPlugin.RequestFailed(|-1)"), UnityPlayer.messages);
    }

    @Test
    public void belowApi23EachPermissionIsReportedGranted() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 22 only for the call and restored in finally, so later tests see the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + LOCATION);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("PermissionManagerPlugin.RequestSuccess(" + CAMERA + "|0;" + LOCATION + "|0)"), UnityPlayer.messages);
    }
}
