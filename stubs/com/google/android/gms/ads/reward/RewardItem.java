/*
 * Stand-in for Google's reward of a rewarded video ad (the ad service is not here).
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
