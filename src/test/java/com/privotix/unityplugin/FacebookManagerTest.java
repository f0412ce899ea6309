/*
 * Drives FacebookManager through sign-in, share, game-request, message and invite dialogs, Graph
 * requests, event logging and live video over RTMP. setUp resets the manager's static state and
 * installs GraphRequest.server as a hook. That hook records each request in requests and answers
 * it from answers by Graph path, or with a Graph error naming the path. Login and dialogs show up
 * as activities started for result: the test picks each one up from the shadow activity and
 * returns a result through FacebookManager.onActivityResult with the same requestCode. Outcomes
 * arrive as Unity messages, some only after background work, so assertMessages polls for them.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.easydarwin.easyrtmp.push.EasyRTMP;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    /** Graph requests seen by the server hook, as "METHOD path params". */
    private final List<String> requests = new ArrayList<String>();
    /** Answers of the server hook by path; a missing path answers a Graph error. */
    private final HashMap<String, String> answers = new HashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        FacebookManager.StopLive(); // ends what an earlier test left running and resets the live state
        // These private statics are set back to null so that InitFacebook and SetFacebookCallback
        // below start from an empty manager.
        for (String name : new String[] {"staticFacebook", "shareStream", "mGameObjectName"}) {
            Field field = FacebookManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        UnityPlayer.messages.clear();
        // With no current token, FacebookLogin opens the login activity instead of answering at
        // once, as it does when already signed in.
        AccessToken.setCurrentAccessToken(null);
        // Without a key, InitStream returns 1; the live tests set one through InitEasyRTMP first.
        EasyRTMP.setKey(null);
        // Called for each Graph request. A path missing from answers gets
        // {"error":{"message":"Unknown path <path>"}}, which reaches Unity as "Unknown path
        // me/nothing" or, for the login's "me" request, inside a FacebookException.
        GraphRequest.server = request -> {
            requests.add(request.getHttpMethod() + " " + request.getGraphPath() + " " + request.getParameters());
            String answer = answers.get(request.getGraphPath());
            return answer != null ? answer : "{\"error\":{\"message\":\"Unknown path " + request.getGraphPath() + "\"}}";
        };
        // The activity is left resumed; a test can pause it through controller to hold back a
        // login result until resume.
        controller = Robolectric.buildActivity(Activity.class).create().resume();
        activity = controller.get();
        // The app id "123" becomes the path of the event-log POST, "123/activities", and the
        // permission list is passed as the login intent's "scope" extra.
        FacebookManager.InitFacebook(activity, "123", "public_profile,email");
        FacebookManager.SetFacebookCallback("FB");
    }

    private ShadowActivity.IntentForResult nextStarted() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Takes extras as key/value pairs, e.g. ("access_token", "tok") becomes one extra; an odd
     * count reads past the end of the array and throws.
     */
    private static Intent result(String... extras) {
        Intent data = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        return data;
    }

    /**
     * Waits until at least the expected number of messages has arrived, idling the main looper
     * each round, up to 500 rounds of 10 ms. One last idle catches extra messages, so surplus
     * entries fail the comparison. The list is then cleared, and with no arguments the call checks
     * that nothing arrived.
     */
    private void assertMessages(String... expected) throws InterruptedException {
        for (int i = 0; i < 500 && UnityPlayer.messages.size() < expected.length; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(expected), UnityPlayer.messages);
        UnityPlayer.messages.clear();
    }

    private void signIn() throws Exception {
        // The "me" reply gives the id, name, email and picture URL that GetFaceBookValue returns
        // after login, with "photoURL" taken from picture.data.url.
        answers.put("me", "{\"id\":\"42\",\"name\":\"Ann Lee\",\"email\":\"ann@example.com\",\"picture\":{\"data\":{\"url\":\"http://p/ann.png\"}}}");
        FacebookManager.FacebookLogin();
        ShadowActivity.IntentForResult login = nextStarted();
        assertEquals("public_profile,email", login.intent.getStringExtra("scope"));
        // A RESULT_OK carrying access_token finishes the login flow; the "me" request answered
        // above follows before the success message.
        FacebookManager.onActivityResult(login.requestCode, Activity.RESULT_OK, result("access_token", "tok"));
    }

    @Test
    public void signInFillsTheValuesAndLogoutClearsThem() throws Exception {
        signIn();
        assertMessages("FB.__FB_LoginSuccess()");
        assertEquals("tok", FacebookManager.GetFaceBookValue("token"));
        assertEquals("Ann Lee", FacebookManager.GetFaceBookValue("name"));
        assertEquals("http://p/ann.png", FacebookManager.GetFaceBookValue("photoURL"));
        FacebookManager.FacebookLogin(); // already signed in: answered at once
        assertMessages("FB.__FB_LoginSuccess()");
        // Logout empties the stored values and clears the current token.
        FacebookManager.FacebookLogout();
        assertEquals("", FacebookManager.GetFaceBookValue("id"));
        assertEquals(null, AccessToken.getCurrentAccessToken());
    }

    @Test
    public void failedCanceledAndThrownLoginsReachUnityAsLoginFailed() throws Exception {
        FacebookManager.FacebookLogin();
        // A canceled result is reported as "canceled", and an error_message extra is passed
        // through as the reason.
        FacebookManager.onActivityResult(nextStarted().requestCode, Activity.RESULT_CANCELED, null);
        assertMessages("FB.__FB_LoginFailed(canceled)");
        FacebookManager.FacebookLogin();
        FacebookManager.onActivityResult(nextStarted().requestCode, Activity.RESULT_OK, result("error_message", "denied"));
        assertMessages("FB.__FB_LoginFailed(denied)");
        FacebookManager.FacebookLogin(); // signed in, but the user request fails: the token is dropped again
        FacebookManager.onActivityResult(nextStarted().requestCode, Activity.RESULT_OK, result("access_token", "tok"));
        assertMessages("FB.__FB_LoginFailed(com.facebook.FacebookException: Unknown path me)");
        assertEquals(null, AccessToken.getCurrentAccessToken());
        // With an empty application id, the login fails at once and opens no login activity, so no
        // onActivityResult call is needed.
        com.facebook.FacebookSdk.setApplicationId("");
        FacebookManager.FacebookLogin();
        assertMessages("FB.__FB_LoginFailed(com.facebook.FacebookException: The application id is not set)");
    }

    @Test
    public void aLoginResultWhilePausedWaitsForResume() throws Exception {
        // Paused before the login result arrives, so the success message is held and appears only
        // after resume.
        controller.pause();
        signIn();
        assertMessages();
        controller.resume();
        assertMessages("FB.__FB_LoginSuccess()");
    }

    @Test
    public void dialogsOpenWithTheirContentAndReportTheOutcome() throws Exception {
        // Set before Share, so the share dialog carries it as its "picture" extra.
        FacebookManager.SetFacebookPicture("http://p/pic.png");
        HashMap<String, String> share = new HashMap<String, String>();
        share.put("title", "Win");
        share.put("link", "http://game/win");
        FacebookManager.Share(share);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult dialog = nextStarted();
        assertEquals("share", dialog.intent.getStringExtra("dialog"));
        assertEquals("http://game/win", dialog.intent.getStringExtra("link"));
        assertEquals("http://p/pic.png", dialog.intent.getStringExtra("picture"));
        FacebookManager.onActivityResult(dialog.requestCode, Activity.RESULT_OK, result());
        assertMessages("FB.__FB_ShareSuccess()");

        HashMap<String, String> request = new HashMap<String, String>();
        request.put("message", "Play");
        request.put("action_type", "askfor");
        // "color" is not one of the game-request fields passed on, so it is missing from the
        // dialog intent.
        request.put("color", "red");
        FacebookManager.SendGameRequest(request);
        ShadowLooper.idleMainLooper();
        dialog = nextStarted();
        assertEquals("Play", dialog.intent.getStringExtra("message"));
        assertEquals("askfor", dialog.intent.getStringExtra("action_type"));
        assertFalse(dialog.intent.hasExtra("color"));
        Intent answer = result("request", "r1");
        // The returned "to" list comes back as a JSON array in the success payload, next to the
        // request id.
        answer.putStringArrayListExtra("to", new ArrayList<String>(Arrays.asList("7", "8")));
        FacebookManager.onActivityResult(dialog.requestCode, Activity.RESULT_OK, answer);
        assertMessages("FB.__FB_GameRequestSuccess({\"request\":\"r1\",\"to\":[\"7\",\"8\"]})");

        FacebookManager.SendToMessage(share);
        ShadowLooper.idleMainLooper();
        FacebookManager.onActivityResult(nextStarted().requestCode, Activity.RESULT_CANCELED, null);
        // Only the prefix and the "result" field are checked; a canceled message dialog reports
        // "false".
        assertTrue(UnityPlayer.messages.get(0).startsWith("FB.__FB_OnSendMessage({"));
        assertTrue(UnityPlayer.messages.get(0).contains("\"result\":\"false\""));
        // Cleared by hand because assertMessages, which also clears, is not used for this message.
        UnityPlayer.messages.clear();

        FacebookManager.InviteFriendsWithPromotionDetails("http://app", "http://img", "Gift", "G1");
        ShadowLooper.idleMainLooper();
        dialog = nextStarted();
        // The promotion code is passed as "promo_code", and an error_message in the result becomes
        // the InviteFailed reason.
        assertEquals("G1", dialog.intent.getStringExtra("promo_code"));
        FacebookManager.onActivityResult(dialog.requestCode, Activity.RESULT_OK, result("error_message", "no friends"));
        assertMessages("FB.__FB_InviteFailed(no friends)");
    }

    @Test
    public void graphRequestsAnswerWithTheServersReplyOrItsError() throws Exception {
        answers.put("me/friends", "{\"data\":[]}");
        // The method string is upper-cased into HttpMethod: "get" and "post" are valid, while
        // "fetch" fails as enum constant FETCH. That failure comes first in the expected list,
        // ahead of both answered requests.
        FacebookManager.SendGraphRequest("get", "me/friends", new HashMap<String, String>());
        FacebookManager.SendGraphRequest("post", "me/nothing", new HashMap<String, String>());
        FacebookManager.SendGraphRequest("fetch", "me/friends", new HashMap<String, String>());
        assertMessages("FB.__FB_GraphRequestFailed(java.lang.IllegalArgumentException: No enum constant com.facebook.HttpMethod.FETCH)",
                "FB.__FB_GraphRequestSuccess({\"data\":[]})", "FB.__FB_GraphRequestFailed(Unknown path me/nothing)");
    }

    @Test
    public void logEventSendsTheNamedEventWithItsParameters() throws Exception {
        HashMap<String, String> event = new HashMap<String, String>();
        event.put("eventName", "level_up");
        event.put("level", "3");
        // The request is a POST to "<app id>/activities" whose custom_events holds the name as
        // "_eventName" together with the other parameters.
        FacebookManager.LogEvent(event);
        ShadowLooper.idleMainLooper();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("POST 123/activities "));
        assertTrue(requests.get(0), requests.get(0).contains("custom_events=[{\"_eventName\":\"level_up\",\"level\":\"3\"}]"));
    }

    /**
     * A result intent holding a binder under the media-projection extra key, standing for the user
     * granting screen capture.
     */
    private Intent screenCaptureGranted() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        return new Intent().putExtras(extras);
    }

    @Test
    public void liveVideoIsCreatedStreamedToItsAddressAndEnded() throws Exception {
        // The local socket receives the RTMP push, and try-with-resources closes it when the test
        // ends.
        try (ServerSocket ingestion = new ServerSocket(0)) {
            // A valid token is needed; without one, CreateLive reports ERROR_NO_ACCOUNT, as the
            // error test shows.
            AccessToken.setCurrentAccessToken(new AccessToken("tok", Long.MAX_VALUE));
            // stream_url points at the local socket; its path "rtmp/v1key" is what the publish
            // header must name.
            answers.put("me/live_videos", "{\"id\":\"v1\",\"stream_url\":\"rtmp://127.0.0.1:" + ingestion.getLocalPort()
                    + "/rtmp/v1key\",\"permalink_url\":\"/ann/videos/v1/\"}");
            FacebookManager.CreateLive("Match", "Round 1");
            assertMessages("FB.OnCreateLive()");
            assertEquals("Round 1", FacebookManager.GetEventDataValue("description"));
            assertEquals("/ann/videos/v1/", FacebookManager.GetEventDataValue("watchUri"));

            FacebookManager.InitEasyRTMP("key");
            assertEquals(0, FacebookManager.InitStream(activity));
            FacebookManager.setFPS(15);
            FacebookManager.setBitrate(800000);
            FacebookManager.setScreenScale(0.5f);
            FacebookManager.StartLive();
            // StartLive first asks for screen capture through a system UI activity; streaming
            // starts only after the granted result below.
            ShadowActivity.IntentForResult capture = nextStarted();
            assertEquals("com.android.systemui", capture.intent.getComponent().getPackageName());
            FacebookManager.onActivityResult(capture.requestCode, Activity.RESULT_OK, screenCaptureGranted());
            try (Socket pushed = ingestion.accept()) {
                // The first line pushed has the form "publish <path> <width>x<height> <fps>
                // <bitrate>".
                String header = new BufferedReader(new InputStreamReader(pushed.getInputStream(), "UTF-8")).readLine();
                // Width is the screen width times the 0.5 scale, rounded down to an even number,
                // e.g. 1082 / 2 = 541, and 541 & ~1 = 540.
                int width = activity.getResources().getDisplayMetrics().widthPixels / 2 & ~1;
                assertTrue(header, header.matches("publish rtmp/v1key " + width + "x\\d+ 15 800000"));
                assertMessages("FB.OnStartLive()");
                assertTrue(FacebookManager.IsStreaming());
                assertEquals(FacebookManager.STATE_LIVE, FacebookManager.GetLiveState());
                // Pausing stops streaming and resuming starts it again; muting the microphone
                // leaves streaming on.
                FacebookManager.PauseLive();
                assertFalse(FacebookManager.IsStreaming());
                FacebookManager.ResumeLive();
                FacebookManager.SetMicrophoneMute(true);
                assertTrue(FacebookManager.IsStreaming());

                // Stopping ends the video with a POST of end_live_video=true to its id "v1",
                // clears the event data, and returns the state to STATE_INVALID.
                FacebookManager.StopLive();
                ShadowLooper.idleMainLooper();
                assertMessages("FB.OnStopLive()");
                assertFalse(FacebookManager.IsStreaming());
                assertEquals(FacebookManager.STATE_INVALID, FacebookManager.GetLiveState());
                assertEquals("POST v1 Bundle[{end_live_video=true}]", requests.get(requests.size() - 1));
                assertEquals("", FacebookManager.GetEventDataValue("id"));
            }
        }
    }

    @Test
    public void liveVideoErrorsReachUnity() throws Exception {
        // Failures are checked in turn: no token gives ERROR_NO_ACCOUNT; a token with no answer
        // for me/live_videos gives ERROR_CONNECT_FAILED; a reply without stream_url gives
        // ERROR_NO_EVENTDATA.
        FacebookManager.CreateLive("Match", "");
        assertMessages("FB.OnCreateLive(ERROR_NO_ACCOUNT)");
        AccessToken.setCurrentAccessToken(new AccessToken("tok", Long.MAX_VALUE));
        FacebookManager.CreateLive("Match", "");
        assertMessages("FB.OnCreateLive(ERROR_CONNECT_FAILED)");
        answers.put("me/live_videos", "{\"id\":\"v1\"}");
        FacebookManager.CreateLive("Match", "");
        assertMessages("FB.OnCreateLive(ERROR_NO_EVENTDATA)");

        // StartLive before InitStream reports ERROR_UNINIT.
        FacebookManager.StartLive();
        assertMessages("FB.OnStartLive(ERROR_UNINIT)");
        assertEquals(1, FacebookManager.InitStream(activity)); // no EasyRTMP key
        FacebookManager.InitEasyRTMP("key");
        assertEquals(0, FacebookManager.InitStream(activity));
        FacebookManager.StartLive(); // no live video created: nowhere to push
        assertMessages("FB.OnStartLive(ERROR_START_STREAM_FAILED)");

        // Opening a socket and closing it at once gives a port that nothing listens on, so the
        // push connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        answers.put("me/live_videos", "{\"id\":\"v2\",\"stream_url\":\"rtmp://127.0.0.1:" + closedPort + "/rtmp/k\"}");
        FacebookManager.CreateLive("Match", "");
        assertMessages("FB.OnCreateLive()");
        FacebookManager.StartLive();
        // A canceled capture fails, and a granted capture fails too when the push cannot connect;
        // afterwards the live state is STATE_INVALID.
        FacebookManager.onActivityResult(nextStarted().requestCode, Activity.RESULT_CANCELED, null);
        assertMessages("FB.OnStartLive(ERROR_START_STREAM_FAILED)");
        FacebookManager.StartLive();
        FacebookManager.onActivityResult(nextStarted().requestCode, Activity.RESULT_OK, screenCaptureGranted());
        assertMessages("FB.OnStartLive(ERROR_START_STREAM_FAILED)");
        assertEquals(FacebookManager.STATE_INVALID, FacebookManager.GetLiveState());
    }
}
