/*
 * Drives the game activity under Robolectric with the launcher's unpack marker already in place,
 * and checks what it does around the Unity player. The tests cover the splash fade, immersive
 * system bars, keep-screen-on, the network receiver, forwarding of activity and permission
 * results, deep links, restart and exit tags carried by new intents, and copying the engine
 * library for a chosen CPU architecture. Outgoing Unity messages are read from the static
 * UnityPlayer.messages list, which setUp empties before each test. Some checks rely on state that
 * lasts across activity instances within one test, such as the first-run splash length.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MobaGameUnityActivityTest {

    /**
     * Persistent asset folder; relative names are joined to it without a separator.
     */
    private String mAssets;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        // Prepares the environment from a plain activity before any game activity is built, so the
        // asset path for the marker file is known.
        ActivityInstanceManager.SetupEnvironment(Robolectric.buildActivity(Activity.class).get());
        mAssets = DeviceEnvironment.GetPersistentAssetsDataPath();
        new File(mAssets).mkdirs();
        new File(mAssets + "_extractor_").createNewFile(); // the launcher has unpacked the resources
    }

    /**
     * Runs the full lifecycle up to visible; a null intent gives a plain launch with no extras.
     */
    private static ActivityController<MobaGameUnityActivity> start(Intent intent) {
        return Robolectric.buildActivity(MobaGameUnityActivity.class, intent).setup();
    }

    /**
     * True when any receiver registered on the application is an instance of the given class.
     */
    private static boolean registered(Class<? extends BroadcastReceiver> type) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (type.isInstance(wrapper.broadcastReceiver)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gameStartsAsMonoWithSplashHiddenBarsNetworkReceiverAndScreenOn() {
        // Not made visible: an attached view's animations would run to their end at once here.
        ActivityController<MobaGameUnityActivity> controller =
                Robolectric.buildActivity(MobaGameUnityActivity.class).create().start().postCreate(null).resume();
        MobaGameUnityActivity game = controller.get();
        View splash = game.findViewById(R.id.my_relative_layout_id);

        assertFalse(game.isFinishing());
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertTrue(registered(NetworkStateReceiver.class));
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Two seconds of looper time let posted or delayed work run before the system bars are
        // checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Only these three bits are compared, so other system UI flags on the decor view do not
        // affect the check.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, game.getWindow().getDecorView().getSystemUiVisibility() & hidden);

        // The static call takes effect only after the looper idles, so it reaches the splash view
        // through posted work.
        MobaGameUnityActivity.StopSplashScreenFromCSharp();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, splash.getVisibility());

        // Pausing clears keep-screen-on, and destroying unregisters the network receiver.
        controller.pause();
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.stop().destroy();
        assertFalse(registered(NetworkStateReceiver.class));
    }

    @Test
    public void splashFadesInThenOutLongOnTheFirstRunAndShortAfter() {
        MobaGameUnityActivity first = start(null).get();
        // setup() makes the activity visible, so both fades have already run to their end and the
        // splash is left invisible.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.my_relative_layout_id).getVisibility());
        // The fade-out lasts 2000 ms on the first run and 500 ms for a later instance in the same
        // test; it is read by field name, so renaming mAnimationFadeOut breaks this check.
        assertEquals(2000, ((Animation) ReflectionHelpers.getField(first, "mAnimationFadeOut")).getDuration());

        MobaGameUnityActivity second = start(null).get();
        assertEquals(500, ((Animation) ReflectionHelpers.getField(second, "mAnimationFadeOut")).getDuration());
    }

    @Test
    public void resultsReachTheListenersAndManagers() {
        MobaGameUnityActivity game = start(null).get();
        final List<String> heard = new ArrayList<String>();
        MobaGameUnityActivity.AddGameActivityEventListener(new GameActivityEventListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                heard.add("result " + requestCode + " " + resultCode);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                heard.add("permissions " + requestCode + " " + permissions[0]);
            }
        });
        SocialShareManager.Init(game);
        SocialShareManager.Setup();
        SocialShareManager.SetCallback("Share");

        // RESULT_OK is -1, so the listener hears result 36 -1, and the share callback Share gets
        // OnShareResult with empty data, resultCode -1 and requestCode 36.
        game.onActivityResult(36, Activity.RESULT_OK, null);
        // 10001 is the request code PermissionManager uses, so the granted CAMERA answer reaches
        // Unity as RequestSuccess(CAMERA|0).
        game.onRequestPermissionsResult(10001, new String[] { "android.permission.CAMERA" }, new int[] { 0 });

        assertEquals("result 36 -1", heard.get(0));
        assertEquals("permissions 10001 android.permission.CAMERA", heard.get(1));
        assertTrue(UnityPlayer.messages.contains("Share.OnShareResult({\"data\":\"\",\"resultCode\":-1,\"requestCode\":36})"));
        assertTrue(UnityPlayer.messages.contains("PermissionManagerPlugin.RequestSuccess(android.permission.CAMERA|0)"));
    }

    @Test
    public void aRelaunchFromHistoryOrAStartBeforeTheUnpackEndsTheGame() {
        // A relaunch from recent history finishes the activity and kills the process.
        Intent fromHistory = new Intent().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        assertTrue(start(fromHistory).get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Without the unpack marker the game finishes at once, before any splash layout is
        // inflated.
        assertTrue(new File(mAssets + "_extractor_").delete());
        MobaGameUnityActivity early = start(null).get();
        assertTrue(early.isFinishing());
        assertNull(early.findViewById(R.id.my_relative_layout_id));
    }

    @Test
    public void deepLinksAndNotificationNamesComeFromTheIntent() {
        Bundle notification = new Bundle();
        notification.putString("name", "99");
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("chess://open?room=7"))
                .putExtra(NotificationClickReceiver.BUNDLE, notification));
        // getDeepLinkURI hands the link out once and returns an empty string after that, while
        // GetDeepLinkUrl still returns the link.
        assertEquals("chess://open?room=7", MobaGameUnityActivity.getDeepLinkURI());
        assertEquals("", MobaGameUnityActivity.getDeepLinkURI());
        assertEquals("chess://open?room=7", MobaGameUnityActivity.GetDeepLinkUrl());
        // The name value in the notification bundle extra becomes the launch notification.
        assertEquals("99", PushNotifacationManager.GetLaunchNotification());

        // A link can also arrive in the __DEEP_LINK_TAG_ string extra instead of the intent data.
        start(new Intent().putExtra("__DEEP_LINK_TAG_", "chess://friend/3"));
        assertEquals("chess://friend/3", MobaGameUnityActivity.getDeepLinkURI());
    }

    @Test
    public void tag3000RestartsThroughTheLauncherAndTag6000EndsTheGame() {
        ActivityController<MobaGameUnityActivity> controller = start(null);
        MobaGameUnityActivity game = controller.get();

        // Tag 3000 in a new intent makes the game, within 100 ms of looper time, start the
        // launcher with tag 2000 and finish.
        controller.newIntent(new Intent().putExtra(Utile.BUNDLE_TAG, 3000));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent toLauncher = shadowOf(game).getNextStartedActivity();
        assertEquals(MobaGameMainActivityWithExtractor.class.getName(), toLauncher.getComponent().getClassName());
        assertEquals(2000, toLauncher.getIntExtra(Utile.BUNDLE_TAG, 0));
        assertTrue(game.isFinishing());

        ActivityController<MobaGameMainActivityWithExtractor> launcher =
                Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
        // Drops the launcher's own first start of the game, so the next read sees only the start
        // caused by tag 2000.
        shadowOf(launcher.get()).getNextStartedActivity(); // the first start of the game
        launcher.newIntent(toLauncher);
        assertEquals(MobaGameUnityActivity.class.getName(),
                shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());

        ActivityController<MobaGameUnityActivity> other = start(null);
        // Tag 6000 finishes the game once the looper has run.
        other.newIntent(new Intent().putExtra(Utile.BUNDLE_TAG, 6000));
        ShadowLooper.idleMainLooper();
        assertTrue(other.get().isFinishing());
    }

    @Test
    public void engineLibraryIsCopiedFromThePersistentFolderElseFromTheApk() throws Exception {
        MobaGameUnityActivity game = start(null).get();
        File downloaded = new File(mAssets + "comlibs/arm64-v8a/liblogic.bytes");
        downloaded.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(downloaded)) {
            out.write("downloaded".getBytes("UTF-8"));
        }

        // Architecture 0 is refused; 3 selects the arm64-v8a folder, since the downloaded copy
        // written above is what ends up in liblogic.so.
        assertFalse(MobaGameUnityActivity.SetCPUArchitecture(0));
        assertTrue(MobaGameUnityActivity.SetCPUArchitecture(3));
        // A copy in the persistent folder is used ahead of the one packaged in the APK.
        assertTrue(MobaGameUnityActivity.CopySOToAppLib());
        File lib = new File(MobaGameUnityActivity.GetSOPath());
        assertEquals("liblogic.so", lib.getName());
        assertArrayEquals("downloaded".getBytes("UTF-8"), Files.readAllBytes(lib.toPath()));

        // Architecture 1 has no persistent copy, so the library comes from the APK asset, which
        // FileUtile.ReadFile reads here for comparison.
        assertTrue(MobaGameUnityActivity.SetCPUArchitecture(1)); // x86: only the APK has it
        assertTrue(MobaGameUnityActivity.CopySOToAppLib());
        assertArrayEquals(FileUtile.ReadFile("comlibs/x86/liblogic.bytes"), Files.readAllBytes(lib.toPath()));
        // Successful copies must not show the no-space dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aMissingEngineLibraryShowsTheNoSpaceDialogOnce() {
        MobaGameUnityActivity game = start(null).get();
        // Architecture 2 is accepted, but no library is found for it, so each copy fails.
        assertTrue(MobaGameUnityActivity.SetCPUArchitecture(2));

        assertFalse(MobaGameUnityActivity.CopySOToAppLib());
        // Two failures in a row still show only one dialog.
        assertFalse(MobaGameUnityActivity.CopySOToAppLib());
        ShadowLooper.idleMainLooper();

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's positive button opens internal storage settings and dismisses the dialog.
        dialog.findViewById(R.id.btnPositive).performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }
}
