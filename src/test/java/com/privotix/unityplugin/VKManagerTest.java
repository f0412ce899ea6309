/*
 * Tests VKManager, the static bridge between Unity and the VK SDK. The tests register JSON answers
 * per API method in VKRequest.answers and read the requests made from VKRequest.sent. setUp clears
 * the staticVK instance by reflection and empties the messages and both tables. It then logs out,
 * and calls Init, SetCallback("VK") and ConfigDeveloperInfo, in that order. Login results are
 * handed in through onActivityResult, which leads to users.get. Results reach Unity as VK.__VK_
 * messages only once the main looper is idled. A method with no registered answer is expected to
 * fail with VKError -101.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKRequest;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VKManagerTest {

    /**
     * Only photo_max is non-empty, and it is the value GetValue("photoURL") is expected to return.
     * The name "Ann Lee" is first_name and last_name joined with a space.
     */
    private static final String ANN = "{\"response\":[{\"id\":42,\"first_name\":\"Ann\",\"last_name\":\"Lee\","
            + "\"photo_big\":\"\",\"photo_max\":\"http://127.0.0.1/ann.jpg\",\"photo_medium\":\"\",\"photo\":\"\",\"photo_max_orig\":\"\"}]}";

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Field field = VKManager.class.getDeclaredField("staticVK");
        field.setAccessible(true);
        field.set(null, null);
        UnityPlayer.messages.clear();
        VKRequest.answers.clear();
        VKRequest.sent.clear();
        VKSdk.logout();
        activity = Robolectric.buildActivity(Activity.class).create().resume().get();
        // With staticVK cleared and before Init, even VK's own request code is not handled, so
        // onActivityResult returns false.
        assertFalse(VKManager.onActivityResult(VKSdk.VK_SDK_REQUEST_CODE, Activity.RESULT_OK, token("t0")));
        VKManager.Init(activity);
        VKManager.SetCallback("VK");
        // The app id string reaches the login intent as the int extra client_id, 6543210, as
        // checked in the first test.
        VKManager.ConfigDeveloperInfo("6543210", "secret", "5.80");
    }

    private static Intent token(String accessToken) {
        return new Intent().putExtra("access_token", accessToken).putExtra("user_id", "42");
    }

    private void answer(String method, String json) throws Exception {
        VKRequest.answers.put(method, new JSONObject(json));
    }

    private void signIn() throws Exception {
        answer("users.get", ANN);
        VKManager.onActivityResult(VKSdk.VK_SDK_REQUEST_CODE, Activity.RESULT_OK, token("tok"));
        // Idling delivers the users.get result. Clearing the messages afterwards leaves each test
        // only the messages its own steps produce.
        ShadowLooper.idleMainLooper();
        UnityPlayer.messages.clear();
    }

    private String lastMessage() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void loginOpensVKLoginAndTheTokenLeadsToUsersGet() throws Exception {
        VKManager.Login();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VKSdk.ACTION_LOGIN, login.intent.getAction());
        assertEquals(6543210, login.intent.getIntExtra("client_id", 0));

        answer("users.get", ANN);
        // VK's request code is handled, so onActivityResult returns true.
        assertTrue(VKManager.onActivityResult(login.requestCode, Activity.RESULT_OK, token("tok")));
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("VK.__VK_LoginSuccess()"), UnityPlayer.messages);
        assertEquals("users.get", VKRequest.sent.get(0).methodName);
        assertEquals("tok", VKManager.GetValue("token"));
        assertEquals("42", VKManager.GetValue("id"));
        assertEquals("Ann Lee", VKManager.GetValue("name"));
        // The email value is expected to be the full name as well.
        assertEquals("Ann Lee", VKManager.GetValue("email"));
        assertEquals("http://127.0.0.1/ann.jpg", VKManager.GetValue("photoURL"));
        // An unknown key gives "" rather than null.
        assertEquals("", VKManager.GetValue("unknown"));
    }

    @Test
    public void aLoadedLoginAnswersAtOnceUntilLogout() throws Exception {
        signIn();
        // With a loaded login, Login answers success at once and starts no login activity.
        VKManager.Login();
        assertEquals(Arrays.asList("VK.__VK_LoginSuccess()"), UnityPlayer.messages);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        VKManager.Logout();
        assertEquals("", VKManager.GetValue("token"));
        VKManager.Login();
        // After Logout the token is gone, so Login opens the VK login activity again with VK's
        // request code.
        assertEquals(VKSdk.VK_SDK_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aUserThatDoesNotParseFailsTheLoginAndLogsOut() throws Exception {
        // A user without first and last names fails to parse. The JSONException goes to
        // LoginFailed, the current token is cleared and the id is left empty.
        answer("users.get", "{\"response\":[{\"id\":42}]}");
        VKManager.onActivityResult(VKSdk.VK_SDK_REQUEST_CODE, Activity.RESULT_OK, token("tok"));
        ShadowLooper.idleMainLooper();
        assertTrue(lastMessage(), lastMessage().startsWith("VK.__VK_LoginFailed(org.json.JSONException"));
        assertNull(VKAccessToken.currentToken());
        assertEquals("", VKManager.GetValue("id"));
    }

    @Test
    public void usersGetErrorOrACanceledLoginFailsTheLoginAndOtherResultsAreNotVKs() throws Exception {
        VKManager.onActivityResult(VKSdk.VK_SDK_REQUEST_CODE, Activity.RESULT_OK, token("tok"));
        ShadowLooper.idleMainLooper();
        // No users.get answer is registered here, so the login fails with VKError -101.
        assertEquals(Arrays.asList("VK.__VK_LoginFailed(VKError (-101): no answer for users.get)"), UnityPlayer.messages);

        // Any other request code is left for other handlers, and onActivityResult returns false.
        assertFalse(VKManager.onActivityResult(1, Activity.RESULT_OK, token("tok")));
        UnityPlayer.messages.clear();
        // A canceled login is still VK's result (true) and reports VKError -102.
        assertTrue(VKManager.onActivityResult(VKSdk.VK_SDK_REQUEST_CODE, Activity.RESULT_CANCELED, null));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("VK.__VK_LoginFailed(VKError (-102): login canceled)"), UnityPlayer.messages);
    }

    @Test
    public void whilePausedTheLoginResultWaitsForResume() throws Exception {
        VKManager.OnPause();
        signIn();
        VKManager.Login();
        assertTrue(UnityPlayer.messages.isEmpty());
        VKManager.OnResume();
        // The login result held while paused is sent once, on OnResume.
        assertEquals(Arrays.asList("VK.__VK_LoginSuccess()"), UnityPlayer.messages);
    }

    private AlertDialog share() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("description", "I won");
        params.put("title", "Chess");
        params.put("link", "http://127.0.0.1/game");
        // The description becomes the wall.post message and the link becomes its attachments, as
        // checked below.
        VKManager.Share(params);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sendingTheShareDialogPostsToTheWall() throws Exception {
        answer("wall.post", "{\"response\":{\"post_id\":7}}");
        share().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("VK.__VK_ShareSuccess()"), UnityPlayer.messages);
        assertEquals("I won", VKRequest.sent.get(0).parameters.get("message"));
        assertEquals("http://127.0.0.1/game", VKRequest.sent.get(0).parameters.get("attachments"));
    }

    @Test
    public void aCanceledOrRefusedShareIsReported() {
        share().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A second dialog is opened after the cancel. With no wall.post answer registered, its
        // send reports ShareFailed with -101.
        share().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("VK.__VK_ShareCanceled()",
                "VK.__VK_ShareFailed(VKError (-101): no answer for wall.post)"), UnityPlayer.messages);
    }

    @Test
    public void friendListSendsTheResponse() throws Exception {
        signIn();
        answer("friends.get", "{\"response\":{\"count\":1,\"items\":[5]}}");
        VKManager.GetFriendList();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("VK.__VK_GetFriendListSuccess({\"count\":1,\"items\":[5]})"), UnityPlayer.messages);
    }

    @Test
    public void friendListFailsOnErrorAndIsSilentWithoutToken() throws Exception {
        // Without a token, GetFriendList sends no request and no message.
        VKManager.GetFriendList();
        ShadowLooper.idleMainLooper();
        assertTrue(UnityPlayer.messages.isEmpty());
        signIn();
        answer("friends.get", "{\"response\":[5]}");
        VKManager.GetFriendList();
        VKRequest.answers.clear();
        // Both calls are queued before the idle, so the JSON failure from the array response comes
        // first and the missing-answer failure second.
        VKManager.GetFriendList();
        ShadowLooper.idleMainLooper();
        assertTrue(UnityPlayer.messages.get(0), UnityPlayer.messages.get(0).startsWith("VK.__VK_GetFriendListFailed(org.json.JSONException"));
        assertEquals("VK.__VK_GetFriendListFailed(VKError (-101): no answer for friends.get)", UnityPlayer.messages.get(1));
    }

    private JSONObject sendMessage() throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user_id", "5");
        params.put("message", "hi");
        VKManager.SendMessage(params);
        ShadowLooper.idleMainLooper();
        String line = lastMessage();
        assertTrue(line, line.startsWith("VK.__VK_OnSendMessage("));
        // The JSON payload is the text between the prefix and the final ')'.
        return new JSONObject(line.substring("VK.__VK_OnSendMessage(".length(), line.length() - 1));
    }

    @Test
    public void sendMessageAnswersWithTheSentParameters() throws Exception {
        signIn();
        answer("messages.send", "{\"response\":1}");
        JSONObject sent = sendMessage();
        // Index 1, because signIn's users.get request is sent[0].
        assertEquals("messages.send", VKRequest.sent.get(1).methodName);
        assertEquals("hi", VKRequest.sent.get(1).parameters.get("message"));
        assertEquals("5", sent.get("user_id"));
        assertEquals("true", sent.get("result"));
        assertEquals("", sent.get("msg"));
        // The four keys are user_id, message, result and msg, and the result is the string "true",
        // not a boolean.
        assertEquals(4, sent.length());
    }

    @Test
    public void aFailedMessageCarriesTheError() throws Exception {
        signIn();
        // No messages.send answer is registered, so the result is "false", msg carries the error
        // text and the message is echoed back.
        JSONObject sent = sendMessage();
        assertEquals("false", sent.get("result"));
        assertEquals("VKError (-101): no answer for messages.send", sent.get("msg"));
        assertEquals("hi", sent.get("message"));
    }
}
