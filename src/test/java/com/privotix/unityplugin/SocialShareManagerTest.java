/*
 * Drives SocialShareManager's static entry points under Robolectric and checks the chooser each
 * share starts, plus what reaches Unity afterwards. setUp resets the static share objects, the
 * callback name and FileProvider's cache so that no test inherits a share from an earlier one.
 * setUpShare (Init, then Setup) must run before a share call can start anything. chooser takes the
 * next activity started for a result, checks its request code and title, and unwraps the send
 * intent for assertSend. The request codes expected are 35 for text, 36 for one image, 37 for
 * several images and 39 for video.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SocialShareManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        // the share objects and FileProvider's roots are static; each test has a new activity and directories
        ReflectionHelpers.setStaticField(SocialShareManager.class, "mSocialShare", null);
        // Clearing the callback name means a result reaches Unity only after a test calls
        // SetCallback itself; the last test relies on this.
        ReflectionHelpers.setStaticField(SocialShareManager.class, "mGameObjectName", "");
        ReflectionHelpers.setStaticField(SocialShare.class, "mSocialShare", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    private void setUpShare() {
        SocialShareManager.Init(activity);
        SocialShareManager.Setup();
    }

    /** The chooser started for the code; checks its title and returns the intent inside it. */
    private Intent chooser(int requestCode, String title) {
        // Each call consumes one started activity, so the checks must follow the order of the
        // share calls. When nothing was started, this returns null and the next line fails with a
        // NullPointerException.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, next.intent.getAction());
        assertEquals(title, next.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent under EXTRA_INTENT, which is where
        // Intent.createChooser puts it.
        return next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void assertSend(Intent send, String action, String type, String subject, String text) {
        assertEquals(action, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageShareStartsChooserAndResultReachesUnity() throws Exception {
        setUpShare();
        SocialShareManager.SetCallback("ShareObj");
        File image = new File(activity.getFilesDir(), "shot.png");
        SocialShareManager.ShareSingleImage("Share it", "Win", "I won", image.getPath());

        Intent send = chooser(36, "Share it");
        assertSend(send, Intent.ACTION_SEND, "image/*", "Win", "I won");
        // The expected URI comes from the same GetFileUri call, so the test compares against
        // whatever content URI FileProvider builds, not a literal. The file does not need to
        // exist.
        assertEquals(AndroidUtile.GetFileUri(activity, image), send.getParcelableExtra(Intent.EXTRA_STREAM));

        SocialShareManager.onActivityResult(36, Activity.RESULT_OK, null);
        assertEquals(1, UnityPlayer.messages.size());
        String line = UnityPlayer.messages.get(0);
        assertTrue(line.startsWith("ShareObj.OnShareResult("));
        // The message has the form Object.Method(payload), so the JSON is the text between the
        // first '(' and the final character. A null data intent arrives as "".
        JSONObject result = new JSONObject(line.substring(line.indexOf('(') + 1, line.length() - 1));
        assertEquals(36, result.getInt("requestCode"));
        assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));
        assertEquals("", result.getString("data"));
    }

    @Test
    public void eachKindHasItsCodeAndBlankFieldsTheirDefaults() {
        setUpShare();
        File a = new File(activity.getFilesDir(), "a.png");
        File b = new File(activity.getCacheDir(), "b.png");
        // Null and empty are treated alike. The title falls back to "Share Text", the subject to
        // "Subject" and the text to "Content".
        SocialShareManager.ShareText("", null, "");
        assertSend(chooser(35, "Share Text"), Intent.ACTION_SEND, "text/plain", "Subject", "Content");

        SocialShareManager.ShareMultipleImage(null, "", null,
                Collections.<String, Object>singletonMap("ImagePaths", a.getPath() + ";;" + b.getPath()));
        Intent multiple = chooser(37, "Share Images");
        assertSend(multiple, Intent.ACTION_SEND_MULTIPLE, "image/*", "Subject", "Content");
        assertEquals(Arrays.asList(AndroidUtile.GetFileUri(activity, a), AndroidUtile.GetFileUri(activity, b)),
                multiple.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        File video = new File(activity.getFilesDir(), "clip.mp4");
        SocialShareManager.ShareVideo(null, "", null, video.getPath());
        Intent send = chooser(39, "Share Video");
        assertSend(send, Intent.ACTION_SEND, "video/*", "Subject", "Content");
        assertEquals(AndroidUtile.GetFileUri(activity, video), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutFilesTheMediaSharesFallBackToText() {
        setUpShare();
        // Without a usable path, each media share sends text/plain but keeps its own request code
        // and default title. The ";" input yields no paths at all.
        SocialShareManager.ShareSingleImage("", "", "", "");
        assertSend(chooser(36, "Share Image"), Intent.ACTION_SEND, "text/plain", "Subject", "Content");
        SocialShareManager.ShareMultipleImage("", "", "", Collections.<String, Object>singletonMap("ImagePaths", ";"));
        assertSend(chooser(37, "Share Images"), Intent.ACTION_SEND, "text/plain", "Subject", "Content");
        SocialShareManager.ShareVideo("", "", "", null);
        assertSend(chooser(39, "Share Video"), Intent.ACTION_SEND, "text/plain", "Subject", "Content");
    }

    @Test
    public void nothingHappensBeforeSetupOrWithoutCallback() {
        SocialShareManager.ShareText("t", "s", "c");
        // Setup with a null context starts nothing and, as the later setUpShare shows, leaves no
        // share object behind.
        SocialShareManager.Init(null);
        SocialShareManager.Setup();
        SocialShareManager.ShareText("t", "s", "c");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // a Setup without context kept nothing: the next Setup makes a working share
        setUpShare();
        SocialShareManager.ShareText("t", "s", "c");
        chooser(35, "t");
        // No SetCallback was made, so even a handled result for code 35 sends nothing to Unity.
        SocialShareManager.onActivityResult(35, Activity.RESULT_CANCELED, null);
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
