/*
 * Drives the Google Play sign-in plugin and checks the messages it sends to the Unity game object,
 * the activities it starts for result, and the calls recorded in Games.requests. SocialGooglePlay
 * keeps its helper, context and game object in static fields, so setUp resets them by reflection
 * along with the recorded messages and requests. A typical test installs the Play services
 * package, gives Init a client id and initializes with the game object "GooglePlay". It then signs
 * in through the sign-in screen and its result before trying leaderboard, achievement and account
 * calls. In these tests every sign-in outcome is preceded by a token type message.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Achievements;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SocialGooglePlayTest {

    private static final String CLIENT_ID = "123.apps.googleusercontent.com";
    private static final String TOKEN_TYPE = "GooglePlay.OnSetTokenType(google)";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        Games.requests.clear();
        // A null helper and context make the next InitSocialGooglePlay build fresh state. The game
        // object goes back to empty, which chooseAccountErrors relies on when it expects no
        // message.
        for (String name : new String[] { "mSocialGooglePlayHelper", "mContext" }) {
            Field field = SocialGooglePlay.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field gameObject = SocialGooglePlay.class.getDeclaredField("mUnityGameObject");
        gameObject.setAccessible(true);
        gameObject.set(null, "");
        // setup() creates, starts and resumes the activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void installPlayServices() {
        // Registers the Play services package as installed and enabled.
        // playServicesAvailabilityFollowsInstalledPackage shows availability depends on it.
        PackageInfo info = new PackageInfo();
        info.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Installs Play services and sets the client id, then initializes with the game object name
     * that prefixes every message.
     */
    private void start() {
        installPlayServices();
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("clientId", CLIENT_ID);
        SocialGooglePlay.Init(config);
        SocialGooglePlay.InitSocialGooglePlay(activity, "GooglePlay");
    }

    /** The intent last started for that request code since the previous call, or null. */
    private Intent started(int requestCode) {
        // Drains every pending started-for-result activity and keeps the last one with the code.
        // Calling it also clears the queue, so tests sometimes call it just to discard earlier
        // starts.
        Intent found = null;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.requestCode == requestCode) found = next.intent;
        }
        return found;
    }

    private void signIn() {
        // Login opens the sign-in screen once the looper runs. The result then carries email, id
        // and token as a successful sign-in would.
        SocialGooglePlay.Login();
        idleMainLooper();
        SocialGooglePlay.OnActivityResult(9001, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "ann@example.com")
                .putExtra(GoogleSignInApi.EXTRA_ID, "g-17")
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "tok-1"));
        idleMainLooper();
    }

    @Test
    public void loginSendsAccountFieldsThenSucceeded() {
        start();
        SocialGooglePlay.Login();
        idleMainLooper();
        Intent screen = started(9001);
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, screen.getAction());
        // The server client id given to Init is passed on to the sign-in screen.
        assertEquals(CLIENT_ID, screen.getStringExtra(GoogleSignInApi.EXTRA_SERVER_CLIENT_ID));

        SocialGooglePlay.OnActivityResult(9001, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "ann@example.com")
                .putExtra(GoogleSignInApi.EXTRA_ID, "g-17")
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "tok-1"));
        idleMainLooper();
        // Each account field arrives as its own message, in this order, before the success
        // message.
        assertEquals(Arrays.asList(TOKEN_TYPE, "GooglePlay.OnSetEmail(ann@example.com)", "GooglePlay.OnSetAccount(g-17)",
                "GooglePlay.OnSetToken(tok-1)", "GooglePlay.OnSignInSucceeded()"), UnityPlayer.messages);
        assertNull(started(9001)); // the reconnect that brings up Play Games opens no second sign-in screen
    }

    @Test
    public void loginFailuresSendStatusText() {
        start();
        SocialGooglePlay.Login();
        idleMainLooper();
        // Three failures: a cancel with a status, a cancel with no data at all, and a Login after
        // Play services is removed, which fails to connect.
        SocialGooglePlay.OnActivityResult(9001, Activity.RESULT_CANCELED, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_STATUS_CODE, 12501).putExtra(GoogleSignInApi.EXTRA_STATUS_MESSAGE, "canceled"));
        SocialGooglePlay.OnActivityResult(9001, Activity.RESULT_CANCELED, null);
        shadowOf(activity.getPackageManager()).removePackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
        SocialGooglePlay.Login();
        idleMainLooper();
        assertEquals(Arrays.asList(TOKEN_TYPE, "GooglePlay.OnSignInFailed(status: 12501, statusMessage: canceled)",
                TOKEN_TYPE, "GooglePlay.OnSignInFailed(Unkhown Error)",
                TOKEN_TYPE, "GooglePlay.OnSignInFailed(signIn, onConnectionFailed, ErrorCode: 1, hasResolution: false)"),
                UnityPlayer.messages);
    }

    @Test
    public void initReplacesClientIdOnlyWithNonEmptyValue() {
        start();
        // A null map and an empty clientId both leave the earlier id in place, even across a
        // second InitSocialGooglePlay.
        SocialGooglePlay.Init(null);
        SocialGooglePlay.Init(Collections.<String, Object>singletonMap("clientId", ""));
        SocialGooglePlay.InitSocialGooglePlay(activity, "GooglePlay");
        SocialGooglePlay.Login();
        idleMainLooper();
        assertEquals(CLIENT_ID, started(9001).getStringExtra(GoogleSignInApi.EXTRA_SERVER_CLIENT_ID));
    }

    @Test
    public void silentLoginOfKnownAccountSendsLightLoginSuccess() {
        start();
        signIn();
        UnityPlayer.messages.clear();
        // After re-initializing, a silent login of the account signed in earlier succeeds and
        // sends only the light-login message.
        SocialGooglePlay.InitSocialGooglePlay(activity, "GooglePlay");
        SocialGooglePlay.LoginWithoutToken();
        idleMainLooper();
        assertEquals(Arrays.asList(TOKEN_TYPE, "GooglePlay.OnLightLoginSuccess()"), UnityPlayer.messages);
    }

    @Test
    public void silentLoginOfUnknownAccountOpensSignInAndFailedConnectionIsRetriedOnNextCall() {
        // With no Init and no Play services, the silent login fails to connect and reports it.
        SocialGooglePlay.InitSocialGooglePlay(activity, "GooglePlay");
        SocialGooglePlay.LoginWithoutToken();
        idleMainLooper();
        assertEquals(Arrays.asList(TOKEN_TYPE,
                "GooglePlay.OnSignInFailed(signInSilently, onConnectionFailed, ErrorCode: 1, hasResolution: false)"),
                UnityPlayer.messages);

        installPlayServices();
        // Once the package exists, the same call opens the sign-in screen and adds no message.
        SocialGooglePlay.LoginWithoutToken();
        idleMainLooper();
        assertNotNull(started(9001));
        assertEquals(2, UnityPlayer.messages.size());
    }

    @Test
    public void chooseAccountSendsEmptyTextForPickedName() {
        start();
        SocialGooglePlay.ChooseAccount();
        assertNotNull(started(38));
        // A picked account name yields the callback with empty text.
        SocialGooglePlay.OnActivityResult(38, Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));
        assertEquals(Arrays.asList("GooglePlay.onChooseGooglePlayAccount()"), UnityPlayer.messages);
    }

    @Test
    public void chooseAccountAfterSignInOpensSignInAgainAndScoresReachGames() {
        start();
        signIn();
        // Discards the sign-in starts so far, so the next check sees only the new one.
        started(9001);
        SocialGooglePlay.ChooseAccount();
        SocialGooglePlay.OnActivityResult(38, Activity.RESULT_OK, new Intent().putExtra("authAccount", "bob@example.com"));
        idleMainLooper();
        assertNotNull(started(9001)); // the cleared account is no longer signed in
        // A result holding only an id is enough to sign in again for Games calls.
        SocialGooglePlay.OnActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ID, "g-18"));
        idleMainLooper();
        SocialGooglePlay.SubmitScore("CgkI_weekly", "2700");
        idleMainLooper();
        assertEquals(Arrays.asList("submitScore(CgkI_weekly, 2700)"), Games.requests);
    }

    @Test
    public void chooseAccountErrors() {
        SocialGooglePlay.ChooseAccount(); // no game object yet: nothing is sent
        start();
        SocialGooglePlay.ChooseAccount();
        // A result without authAccount gives ERROR_NO_ACCOUNT, and a cancel gives USER CANCEL.
        SocialGooglePlay.OnActivityResult(38, Activity.RESULT_OK, new Intent().putExtra("accountType", "com.google"));
        SocialGooglePlay.ChooseAccount();
        SocialGooglePlay.OnActivityResult(38, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("GooglePlay.onChooseGooglePlayAccount(ERROR_NO_ACCOUNT)", "GooglePlay.onChooseGooglePlayAccount(USER CANCEL)"),
                UnityPlayer.messages);
    }

    @Test
    public void scoresAndAchievementsReachGamesWhenSignedIn() {
        start();
        signIn();
        started(9001);
        SocialGooglePlay.SubmitScore("board", "1500");
        idleMainLooper();
        SocialGooglePlay.UnlockAchievement("first-win");
        assertEquals(Arrays.asList("submitScore(board, 1500)", "unlock(first-win)"), Games.requests);

        SocialGooglePlay.ShowLeaderboard("board");
        // A named leaderboard goes into the extra; an empty name opens the list of all
        // leaderboards instead.
        assertEquals("board", started(9004).getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
        SocialGooglePlay.ShowLeaderboard("");
        assertEquals(Leaderboards.ACTION_VIEW_LEADERBOARDS, started(9004).getAction());
        SocialGooglePlay.ShowAchievements();
        assertEquals(Achievements.ACTION_VIEW_ACHIEVEMENTS, started(9003).getAction());
    }

    @Test
    public void gamesCallsDoNothingWhenNotSignedInAndLogoutOrRevokeSignsOut() {
        start();
        // Step 0 never signs in, step 1 signs in then logs out, and step 2 signs in then revokes
        // access. Each time no Games request may be recorded and no leaderboard or achievement
        // screen may start.
        for (int step = 0; step < 3; step++) {
            if (step > 0) signIn();
            if (step == 1) SocialGooglePlay.Logout();
            if (step == 2) SocialGooglePlay.RevokeAccess();
            idleMainLooper();
            // Drains the sign-in starts left by signIn.
            started(9001);
            SocialGooglePlay.SubmitScore("board", "1500");
            SocialGooglePlay.UnlockAchievement("first-win");
            SocialGooglePlay.ShowLeaderboard("board");
            SocialGooglePlay.ShowAchievements();
            idleMainLooper();
            assertTrue(Games.requests.isEmpty());
            assertNull(started(9004));
            assertNull(started(9003));
        }
        // The account is forgotten: a silent sign-in now opens the sign-in screen.
        UnityPlayer.messages.clear();
        SocialGooglePlay.LoginWithoutToken();
        idleMainLooper();
        assertNotNull(started(9001));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void playServicesAvailabilityFollowsInstalledPackage() {
        // False before any init, still false with a context but no package, and true once the
        // package is installed.
        assertFalse(SocialGooglePlay.isGooglePlayServicesAvailable());
        SocialGooglePlay.InitSocialGooglePlay(activity, "GooglePlay");
        assertFalse(SocialGooglePlay.isGooglePlayServicesAvailable());
        installPlayServices();
        assertTrue(SocialGooglePlay.isGooglePlayServicesAvailable());
    }
}
