/*
 * Stand-in for Google's mobile ads service entry point (the ad service is not here): it logs the
 * app id and hands out the rewarded video ad object, whose fill comes from RewardedVideoAd.fills.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.d("MobileAds", "initialize, appId: " + appId);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
