/*
 * Drives the launcher activity under Robolectric and checks that it unpacks packaged resources
 * into the persistent asset folder before it starts the game activity. The unpack runs on its own
 * thread, so each test alternates short real sleeps with idling the main looper and polls the
 * launcher's queue of started intents. Files written by one launch stay on disk for later launches
 * in the same test, so a test can check whether a launch unpacked again.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.widget.TextView;

import com.privotix.unityplugin.ui.PromptDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MobaGameMainActivityWithExtractorTest {

    /**
     * Full class name of the game activity, compared with the component of each intent the
     * launcher starts.
     */
    private static final String GAME = "com.privotix.unityplugin.MobaGameUnityActivity";

    /**
     * setup() takes the launcher through create, start, resume and visible, so whatever it starts
     * in those callbacks is under way when this returns.
     */
    private static Activity launch() {
        return Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup().get();
    }

    /** Runs the main looper (the unpack runs on its own thread) until the launcher starts the game. */
    private static Intent runUntilGameStarts(Activity launcher) throws InterruptedException {
        // Up to 300 rounds, each giving 10 ms of real time to the unpack thread and 100 ms of
        // looper time to posted work, about 3 s and 30 s in all; null means the game never
        // started.
        for (int i = 0; i < 300; i++) {
            // Reading the next started intent removes it from the queue, so starts of other
            // activities seen here are dropped.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            if (started != null && GAME.equals(started.getComponent().getClassName())) {
                return started;
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    @Test
    public void firstLaunchUnpacksResourcesThenStartsTheGame() throws Exception {
        Activity launcher = launch();
        // Relative names are joined to the asset path with no separator, so that path ends with
        // one, while the data path below takes a leading slash.
        String assets = DeviceEnvironment.GetPersistentAssetsDataPath();
        assertNotNull(runUntilGameStarts(launcher));
        assertTrue(new File(assets + "comlibs/arm64-v8a/liblogic.bytes").isFile());
        assertTrue(new File(assets + "UnityData/Managed/Metadata/global-metadata.dat").isFile());
        assertTrue(new File(assets + "UnityData_NEW/data.unity3d").isFile());
        assertTrue(new File(assets + "_extractor_").isFile());
        assertTrue(new File(assets + "version/android/realversion.xml").isFile());
        assertTrue(new File(DeviceEnvironment.GetPersistentDataPath() + "/onceflag.dat").isFile());
        // The unpack must leave no Resources.dat.tmp behind by the time the game starts.
        assertFalse(new File(assets + "Resources.dat.tmp").exists());
    }

    @Test
    public void secondLaunchGoesStraightOnAndAFlagWithoutRealVersionUnpacksAgain() throws Exception {
        assertNotNull(runUntilGameStarts(launch()));
        String assets = DeviceEnvironment.GetPersistentAssetsDataPath();

        // Deleting one unpacked file shows whether a later launch unpacks, because an unpack
        // writes it back.
        File data = new File(assets + "UnityData/data.unity3d");
        assertTrue(data.delete());

        Activity second = launch();
        // With the flag and realversion.xml present, the second launch starts the game during
        // setup and inflates no splash.
        assertEquals(GAME, shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertNull(second.findViewById(R.id.my_relative_layout_id)); // no splash
        // Gives any background work real and looper time; the deleted file staying gone shows that
        // no unpack ran.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(data.exists());

        // Without realversion.xml the flag alone is not enough, so the third launch unpacks again
        // and restores both files.
        assertTrue(new File(assets + "version/android/realversion.xml").delete());
        assertNotNull(runUntilGameStarts(launch()));
        assertTrue(data.isFile());
        assertTrue(new File(assets + "UnityData/data.unity3d").isFile());
        assertTrue(new File(assets + "version/android/realversion.xml").isFile());
    }

    @Test
    public void anUnpackErrorShowsTheNoSpaceDialogOnceAndItsOkOpensStorageSettings() throws Exception {
        // Prepares the environment from a plain activity so the persistent asset path can be read
        // before the launcher exists.
        ActivityInstanceManager.SetupEnvironment(Robolectric.buildActivity(Activity.class).get());
        File blocker = new File(DeviceEnvironment.GetPersistentAssetsDataPath() + "comlibs");
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile()); // a file where the unpack needs a folder

        MobaGameMainActivityWithExtractor launcher = (MobaGameMainActivityWithExtractor) launch();
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PromptDialog && dialog.isShowing());
        assertEquals(launcher.getString(R.string.SpaceTips), ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
        // After the failure there is no marker file and no queued game start, even after five more
        // seconds of looper time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(new File(DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_").exists());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // A second error while the dialog is up adds no new dialog, so the shown count stays at
        // one.
        launcher.SetExtractorError("again");
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The positive button opens internal storage settings, dismisses the dialog and finishes
        // the launcher.
        dialog.findViewById(R.id.btnPositive).performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void anUnpackThatOutlastsTheSplashShowsTheProgressCountingUpThenStartsTheGame() throws Exception {
        Activity launcher;
        // AssetManager.open locks the asset manager: holding it keeps the unpack from reading
        // Resources.dat until the splash has played.
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        synchronized (assets) {
            launcher = launch();
            // The lock only holds the unpack back if the launcher reads through this same
            // AssetManager object.
            assertSame(assets, launcher.getAssets());
        }
        TextView label = launcher.findViewById(R.id.progress_number_label);
        int last = 0;
        Intent started = null;
        // Each round reads the label, such as 42%, strips the percent sign and checks that the
        // value never drops; the loop ends as soon as the game is started.
        for (int i = 0; i < 300 && started == null; i++) {
            int shown = Integer.parseInt(label.getText().toString().replace("%", ""));
            assertTrue(shown >= last);
            last = shown;
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            started = shadowOf(launcher).getNextStartedActivity();
        }
        assertEquals(GAME, started.getComponent().getClassName());
        // The last tick shows at least 93%: the game starts once the bar passes its full level.
        assertTrue(label.getText().toString(), Integer.parseInt(label.getText().toString().replace("%", "")) >= 93);
    }
}
