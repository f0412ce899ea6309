/*
 * Exercises the Tictac singleton's screen recording inside MobaGameUnityActivity, checking the
 * RecordScreenListener messages sent to GameEntry and the file the recorder writes. setUp first
 * creates the persistent-assets directory and a file at its path plus "_extractor_", then builds
 * the activity. It also resets the singleton so that no capturer carries over between tests.
 * answerConsent stands in for the system's screen-capture dialog: it takes the consent request the
 * capturer started from the activity and hands back the chosen result.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TictacTest {

    private Activity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        ActivityInstanceManager.SetupEnvironment(Robolectric.buildActivity(Activity.class).get());
        new File(DeviceEnvironment.GetPersistentAssetsDataPath()).mkdirs();
        new File(DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_").createNewFile();
        activity = Robolectric.buildActivity(MobaGameUnityActivity.class).setup().get();
        dir = new File(activity.getCacheDir(), "rec");
        Tictac.getInstance().Reset();
    }

    /** Hands the system's answer to the pending screen-capture consent back to the activity. */
    private void answerConsent(int resultCode) {
        // Idling first runs any posted work, so the consent request has been started before it is
        // read.
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // A grant carries an empty Intent because the capturer treats consent as given only when
        // the data is non-null. A refusal passes null. The second idle delivers the listener
        // callbacks that follow.
        shadow.receiveResult(request.intent, resultCode, resultCode == Activity.RESULT_OK ? new Intent() : null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recordingReachesGameEntry() throws Exception {
        Tictac tictac = Tictac.getInstance();
        // The returned path is the absolute form of the directory plus the file name. The true
        // argument turns audio on, which appears as "audio on" in the written lines.
        String path = tictac.TictacInit(activity, dir.getPath(), "clip.mp4", true, "", "", "", "", "", "http://127.0.0.1/res.zip");
        assertEquals(new File(dir, "clip.mp4").getAbsolutePath(), path);

        tictac.TictacPreRequestScreenCapturingPermission(activity);
        // The granted pre-request is kept, so TictacStart below begins at once without asking for
        // consent again.
        answerConsent(Activity.RESULT_OK);
        tictac.TictacStart(activity);
        // The delays 3 and 0 become the file's two lines, in call order. The 15s length is set by
        // Tictac, since TictacInit is given no length.
        tictac.TictacCapture(activity, 3);
        tictac.TictacCapture(activity, 0);
        tictac.TictacFinish(activity);

        assertEquals(Arrays.asList(
                "GameEntry.RecordScreenListener_onPermissionGranted(1)",
                "GameEntry.RecordScreenListener_onInit(1)",
                "GameEntry.RecordScreenListener_onFinish(" + path + ")"), UnityPlayer.messages);
        assertEquals(Arrays.asList("15s clip, 3s delay, audio on", "15s clip, 0s delay, audio on"),
                Files.readAllLines(new File(path).toPath()));
        // onFinish dropped the capturer: nothing more reaches Unity until the next TictacInit.
        tictac.TictacStart(activity);
        ShadowLooper.idleMainLooper();
        // Still the three messages from before: the later start produced nothing.
        assertEquals(3, UnityPlayer.messages.size());
    }

    @Test
    public void refusedConsentAndEmptyRecordingReportErrors() {
        Tictac tictac = Tictac.getInstance();
        tictac.TictacInit(activity, dir.getPath(), "clip.mp4", false, "", "", "", "", "", "");
        tictac.TictacPreRequestScreenCapturingPermission(activity);
        // A refused pre-request reports onPermissionDenied. The next TictacStart asks again,
        // because no consent is stored, and the second refusal arrives as onError.
        answerConsent(Activity.RESULT_CANCELED);
        tictac.TictacStart(activity);
        answerConsent(Activity.RESULT_CANCELED);
        tictac.TictacStart(activity); // the error dropped the capturer: nothing happens
        ShadowLooper.idleMainLooper();
        // No third consent request was started, which confirms the capturer is gone.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        tictac.TictacInit(activity, dir.getPath(), "clip.mp4", false, "", "", "", "", "", "");
        tictac.TictacStart(activity);
        answerConsent(Activity.RESULT_OK);
        // Finishing without any TictacCapture call reports "No clip was recorded" instead of
        // onFinish.
        tictac.TictacFinish(activity);

        assertEquals(Arrays.asList(
                "GameEntry.RecordScreenListener_onPermissionDenied(1)",
                "GameEntry.RecordScreenListener_onError(Screen capturing permission denied)",
                "GameEntry.RecordScreenListener_onInit(1)",
                "GameEntry.RecordScreenListener_onError(No clip was recorded)"), UnityPlayer.messages);
    }

    @Test
    public void failedInitLeavesNoCapturer() {
        Tictac tictac = Tictac.getInstance();
        // A null directory makes TictacInit return null, and every later call does nothing,
        // neither sending messages nor starting a consent request.
        assertEquals(null, tictac.TictacInit(activity, null, "clip.mp4", false, "", "", "", "", "", ""));
        tictac.TictacPreRequestScreenCapturingPermission(activity);
        tictac.TictacStart(activity);
        tictac.TictacFinish(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(0, UnityPlayer.messages.size());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
