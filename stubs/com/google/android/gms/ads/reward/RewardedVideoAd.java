/*
 * Stand-in for Google's rewarded video ad (the ad service is not here). The ad server's answer is
 * what the caller put in `fills`: the reward that the ad of an ad unit id grants. A unit with no
 * entry gets no fill. Loading and showing report to the listener later on the main thread, as the
 * service does; showing plays the whole ad at once: opened, started, rewarded, closed.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

public class RewardedVideoAd {

    /** Ad unit id -> the reward of the ad the server would fill it with. Filled by a test or an example. */
    public static final Map<String, RewardItem> fills = new HashMap<String, RewardItem>();

    /** Puts a fill for the ad unit: its ad grants `amount` of `type`. */
    public static void fill(String adUnitId, final String type, final int amount) {
        fills.put(adUnitId, new RewardItem() {
            public String getType() { return type; }
            public int getAmount() { return amount; }
        });
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private RewardItem mLoaded;
    private boolean mDestroyed = false;

    public RewardedVideoAd(Context context) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public boolean isLoaded() {
        return mLoaded != null;
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                if (adUnitId == null || adUnitId.isEmpty()) {
                    mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                RewardItem fill = fills.get(adUnitId);
                if (fill == null) {
                    mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    return;
                }
                mLoaded = fill;
                mListener.onRewardedVideoAdLoaded();
            }
        });
    }

    /** Does nothing without a loaded ad; a shown ad is used up. */
    public void show() {
        final RewardItem reward = mLoaded;
        if (reward == null) {
            return;
        }
        mLoaded = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                mListener.onRewardedVideoAdOpened();
                mListener.onRewardedVideoStarted();
                mListener.onRewarded(reward);
                mListener.onRewardedVideoAdClosed();
            }
        });
    }

    /** No video plays here, so there is nothing to resume. */
    public void resume(Context context) {
    }

    /** No video plays here, so there is nothing to pause. */
    public void pause(Context context) {
    }

    /** Drops the loaded ad and the listener; pending results are not delivered. */
    public void destroy(Context context) {
        mDestroyed = true;
        mLoaded = null;
        mListener = null;
    }
}
