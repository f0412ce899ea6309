/*
 * Tests AdMobManager's rewarded-video handling under Robolectric, judging it by the exact strings
 * it sends to Unity. setUp clears the shared static records (UnityPlayer.messages and
 * RewardedVideoAd.fills), registers the callback object, and calls Init on a fresh activity. Each
 * test then loads or shows an ad, runs the queued main-looper work, and compares the full message
 * list. The second test also checks failed-load codes and reasons, the refused ad formats, and the
 * error-reason lookup.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdMobManagerTest {

    @Before
    public void setUp() {
        // Both lists are static and outlive a test; the assertions compare whole lists, so any
        // leftover entry from an earlier test would fail them.
        UnityPlayer.messages.clear();
        RewardedVideoAd.fills.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The name set here becomes the prefix of every message, e.g.
        // "Ads.OnAdMobRewardedVideoAdLoaded({})".
        AdMobManager.SetCallback("Ads");
        AdMobManager.Init(activity, "ca-app-pub-0~1");
    }

    @Test
    public void rewardedVideoLoadsShowsRewardsAndCloses() {
        // Gives unit-1 a fill with reward type "coins" and amount 10; those two values come back
        // as {"amount":10,"type":"coins"} in the OnAdMobRewarded message.
        RewardedVideoAd.fill("unit-1", "coins", 10);
        AdMobManager.Load("RewardedVideo", "unit-1", "{}", true);
        // The load result is delivered through the main looper; before this idle runs, IsLoaded
        // would still report false.
        ShadowLooper.idleMainLooper();
        assertTrue(AdMobManager.IsLoaded("RewardedVideo"));

        AdMobManager.Show("RewardedVideo");
        ShadowLooper.idleMainLooper();
        // Showing uses up the loaded ad, so IsLoaded turns false; Pause and Resume add no
        // messages, because the list below holds exactly five.
        assertFalse(AdMobManager.IsLoaded("RewardedVideo"));
        AdMobManager.Pause();
        AdMobManager.Resume();
        assertEquals(Arrays.asList(
                "Ads.OnAdMobRewardedVideoAdLoaded({})",
                "Ads.OnAdMobRewardedVideoAdOpened({})",
                "Ads.OnAdMobRewardedVideoStarted({})",
                "Ads.OnAdMobRewarded({\"amount\":10,\"type\":\"coins\"})",
                "Ads.OnAdMobRewardedVideoAdClosed({})"), UnityPlayer.messages);

        // Destroy ends the shown ad's instance: a later load reports nothing until Init again.
        UnityPlayer.messages.clear();
        AdMobManager.Destroy();
        AdMobManager.Load("RewardedVideo", "unit-1", "{}", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }

    @Test
    public void failedLoadsSendCodeAndReasonAndOtherFormatsAreRefused() {
        RewardedVideoAd.fill("unit-1", "coins", 10);
        // An unfilled unit and then an empty unit id fail in that order, giving errorCode 3 ("No
        // fill") and errorCode 1 ("Invalid request").
        AdMobManager.Load("RewardedVideo", "unfilled", "{}", false);
        ShadowLooper.idleMainLooper();
        AdMobManager.Load("RewardedVideo", "", "{}", false);
        ShadowLooper.idleMainLooper();
        assertFalse(AdMobManager.IsLoaded("RewardedVideo"));

        // The format name must match exactly: "RewardedVideo" is available, while "Banner" and the
        // lower-case spelling are not.
        assertTrue(AdMobManager.IsAvailable("RewardedVideo"));
        assertFalse(AdMobManager.IsAvailable("Banner"));
        assertFalse(AdMobManager.IsAvailable("rewardedvideo"));
        // These Load and Show calls on a refused or empty format send nothing; the message list
        // below holds only the two rewarded-video failures.
        AdMobManager.Load("Interstitial", "unit-1", "{}", false);
        AdMobManager.Load("", "unit-1", "{}", false);
        AdMobManager.Show("Interstitial");
        ShadowLooper.idleMainLooper();
        assertFalse(AdMobManager.IsLoaded("Interstitial"));

        assertEquals(Arrays.asList(
                "Ads.OnAdMobRewardedVideoAdFailedToLoad({\"errorReason\":\"No fill\",\"errorCode\":3})",
                "Ads.OnAdMobRewardedVideoAdFailedToLoad({\"errorReason\":\"Invalid request\",\"errorCode\":1})"),
                UnityPlayer.messages);
        // Known codes map to fixed texts, and a code outside the table such as 99 gives "Invalid
        // code".
        assertEquals("Internal error", AdMobManager.GetErrorReason(0));
        assertEquals("Network Error", AdMobManager.GetErrorReason(2));
        assertEquals("Invalid code", AdMobManager.GetErrorReason(99));
    }
}
