/*
 * Wraps one rewarded video ad object so that a host can initialize the ads SDK and then load,
 * query, show and manage the lifecycle of an ad format named by string. init must come first: it
 * creates the ad object on the UI thread and attaches an inner listener that keeps the cached
 * loaded flag current and forwards each event to one outside listener. load and show post their
 * work to the UI thread, while isLoaded answers from the cached flag. resume, pause and destroy
 * act on the format last passed to show. Only the rewarded video format is handled; other format
 * names are logged and ignored.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdMob {

	private static final String TAG = "AdMob";

	/**
	 * Static, so every instance and all static and instance methods share the activity last passed
	 * to the constructor.
	 */
	private static Activity mActivity;
	private static AdMob mInstance;

	private static boolean mDebug = false;
	private static String mAppId = "";

	/**
	 * Format of the most recent show call; it starts empty, so resume, pause and destroy only log
	 * until show has been called with the rewarded format.
	 */
	private String mCurrentShowAdFormat = "";

	/**
	 * Inner listener registered with the SDK object; it is created once and reused if init runs
	 * again.
	 */
	private AdMobRewardedVideoAdListener mAdMobRewardedVideoAdListener = null;

	/**
	 * Outside listener that the inner listener forwards events to; when null, events only update
	 * the loaded flag.
	 */
	private RewardedVideoAdListener mRewardedVideoAdListener = null;
	private RewardedVideoAd mRewardedVideoAd = null;
	/**
	 * Cached answer for isLoaded, set from the SDK in load and show and by the loaded and
	 * failed-to-load callbacks.
	 */
	private boolean mIsRewardedVideoAdLoaded = false;

	public AdMob(Activity activity, String appId)
	{
		mActivity = activity;
		mAppId = appId;
	}

	public static void SetDebug(boolean enabled)
	{
		mDebug = enabled;
	}

	/**
	 * Lazily creates the single instance; later calls return it unchanged, so a different activity
	 * or app id passed afterwards is ignored.
	 */
	public static AdMob getInstance(Activity activity, String appId)
	{
		if (mInstance == null) {
			mInstance = new AdMob(activity, appId);
		}
		return mInstance;
	}

	/**
	 * Initializes the SDK with the stored app id, then on the UI thread fetches the rewarded video
	 * object and attaches the inner listener. If initialization throws, the method returns before
	 * posting, so the ad object stays null and later calls log "instance is null" and do nothing.
	 * Because the second step is posted, the ad object may still be null right after init returns.
	 */
	public void init() {
		try {
			MobileAds.initialize(mActivity, mAppId);
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "init, Throwable: " + e.toString());
			}
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Use an activity context to get the rewarded video instance.
					mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mActivity);
					if (mAdMobRewardedVideoAdListener == null) {
						mAdMobRewardedVideoAdListener = new AdMobRewardedVideoAdListener();
					}
					mRewardedVideoAd.setRewardedVideoAdListener(mAdMobRewardedVideoAdListener);
				} catch (Throwable e) {
					if (mDebug) {
						Log.e(TAG, "init, Throwable: " + e.toString());
					}
				}
			}
		});
	}

	public static final String AD_FORMAT_BANNER = "Banner";
	public static final String AD_FORMAT_INTERSTITIAL = "Interstitial";
	public static final String AD_FORMAT_REWARDEDVIDEO = "RewardedVideo";
	public static final String AD_FORMAT_NATIVEADSADVANCED = "NativeAdsAdvanced";

	/**
	 * Answers by format name alone, so it returns true for the rewarded format even before init
	 * has run.
	 */
	public boolean isAvailable(final String adFormat)
	{
		if (adFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO)) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the listener only once init's posted step has created the ad object; a call made
	 * before that is dropped, so callers must wait for that step.
	 */
	public void setRewardedVideoAdListener(RewardedVideoAdListener rewardedVideoAdListener) {
		if (mRewardedVideoAd == null) {
			if (mDebug) {
				Log.e(TAG, "setRewardedVideoAdListener, instance is null");
			}
			return;
		}
		mRewardedVideoAdListener = rewardedVideoAdListener;
	}

	/**
	 * Builds an ad request on the UI thread. For the rewarded format with an ad already loaded, it
	 * skips the network request and calls the inner listener's loaded callback directly, so the
	 * caller still receives a loaded event; otherwise it asks the SDK to load into the given ad
	 * unit. Exceptions are caught and logged only when debug is on.
	 */
	public void load(final String adFormat, final String adUnitId, final boolean isTestDevice) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AdRequest.Builder builder = new AdRequest.Builder();
					if (isTestDevice) {
						builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
					}
					if (adFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO)) {
						if (mRewardedVideoAd == null) {
							if (mDebug) {
								Log.e(TAG, "load, adFormat: " + adFormat + ", instance is null");
							}
							return;
						}
						mIsRewardedVideoAdLoaded = mRewardedVideoAd.isLoaded();
						if (mDebug) {
							Log.d(TAG, "load, adFormat: " + adFormat + ", isLoaded: " + mIsRewardedVideoAdLoaded);
						}

						// Example: a second load after a successful one reads true from isLoaded
						// and fires onRewardedVideoAdLoaded again instead of requesting a new ad.
						if (mIsRewardedVideoAdLoaded) {
							if (mAdMobRewardedVideoAdListener != null) {
								mAdMobRewardedVideoAdListener.onRewardedVideoAdLoaded();
							}
						} else {
							mRewardedVideoAd.loadAd(adUnitId, builder.build());
						}
						return;
					}
					if (mDebug) {
						Log.e(TAG, "load, adFormat: " + adFormat + ", has not been implemented");
					}
				} catch (Throwable e) {
					if (mDebug) {
						Log.e(TAG, "load, Throwable: " + e.toString());
					}
				}
			}
		});
	}

	/**
	 * Returns the cached flag rather than asking the SDK, so it reflects the last load, show or
	 * callback, and a load still waiting on the UI thread is not yet seen.
	 */
	public boolean isLoaded(final String adFormat)
	{
		if (adFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO)) {
			if (mRewardedVideoAd == null) {
				if (mDebug) {
					Log.e(TAG, "isLoaded, adFormat: " + adFormat + ", instance is null");
				}
				return false;
			}
			return mIsRewardedVideoAdLoaded;
		}
		if (mDebug) {
			Log.w(TAG, "isLoaded, adFormat: " + adFormat + ", has not been implemented");
		}
		return false;
	}

	public void show(final String adFormat)
	{
		// Stored before posting for resume, pause and destroy. The runnable acts on its own
		// adFormat, so a second show call made before it runs does not change this one.
		mCurrentShowAdFormat = adFormat;
		// Rechecks isLoaded on the UI thread before showing, so a stale cached flag cannot lead to
		// show on an unloaded ad; after show the flag is refreshed from the SDK.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO)) {
					if (mRewardedVideoAd == null) {
						if (mDebug) {
							Log.e(TAG, "show, adFormat: " + adFormat + ", instance is null");
						}
						return;
					}

					mIsRewardedVideoAdLoaded = mRewardedVideoAd.isLoaded();
					if (mIsRewardedVideoAdLoaded) {
						if (mDebug) {
							Log.d(TAG, "show, adFormat: " + adFormat + ", begin");
						}
						mRewardedVideoAd.show();
						mIsRewardedVideoAdLoaded = mRewardedVideoAd.isLoaded();
						if (mDebug) {
							Log.d(TAG, "show, adFormat: " + adFormat + ", end, " + ", isLoaded: " + mIsRewardedVideoAdLoaded);
						}
					} else {
						if (mDebug) {
							Log.e(TAG, "show, adFormat: " + adFormat + ", isLoaded: " + mIsRewardedVideoAdLoaded);
						}
					}
					return;
				}
				if (mDebug) {
					Log.e(TAG, "show, adFormat: " + adFormat + ", has not been implemented");
				}
			}
		});
	}

	/**
	 * Receives activity results from the manager and ignores them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Passes the host's resume to the SDK object with the stored activity only when the last shown
	 * format is rewarded video; pause and destroy below follow the same rule.
	 */
	public void resume()
	{
		if (mCurrentShowAdFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO)) {
			if (mRewardedVideoAd == null) {
				if (mDebug) {
					Log.e(TAG, "resume, adFormat: " + mCurrentShowAdFormat + ", instance is null");
				}
				return;
			}
			mRewardedVideoAd.resume(mActivity);
			return;
		}
		if (mDebug) {
			Log.e(TAG, "resume, adFormat: " + mCurrentShowAdFormat + ", has not been implemented");
		}
	}

	public void pause()
	{
		if (mCurrentShowAdFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO)) {
			if (mRewardedVideoAd == null) {
				if (mDebug) {
					Log.e(TAG, "pause, adFormat: " + mCurrentShowAdFormat + ", instance is null");
				}
				return;
			}
			mRewardedVideoAd.pause(mActivity);
			return;
		}
		if (mDebug) {
			Log.e(TAG, "pause, adFormat: " + mCurrentShowAdFormat + ", has not been implemented");
		}
	}

	public void destroy()
	{
		if (mCurrentShowAdFormat.contentEquals(AD_FORMAT_REWARDEDVIDEO)) {
			if (mRewardedVideoAd == null) {
				if (mDebug) {
					Log.e(TAG, "destroy, adFormat: " + mCurrentShowAdFormat + ", instance is null");
				}
				return;
			}
			mRewardedVideoAd.destroy(mActivity);
			return;
		}
		if (mDebug) {
			Log.e(TAG, "destroy, adFormat: " + mCurrentShowAdFormat + ", has not been implemented");
		}
	}

	/**
	 * Turns an AdRequest error code into a short reason; any code outside the four listed, such as
	 * -1, gives "Invalid code".
	 */
	public static String GetErrorReason(int errorCode)
	{
		switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				return "Internal error";
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				return "Invalid request";
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				return "Network Error";
			case AdRequest.ERROR_CODE_NO_FILL:
				return "No fill";
			default:
				return "Invalid code";
		}
	}

	/**
	 * Registered with the SDK; it records the loaded state in the loaded and failed callbacks,
	 * then passes each event to the outside listener if one is set.
	 */
	private final class AdMobRewardedVideoAdListener implements RewardedVideoAdListener {
		@Override
		public void onRewarded(final RewardItem item) {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewarded(item);
			}
		}

		@Override
		public void onRewardedVideoAdClosed() {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoAdClosed();
			}
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(final int errorCode) {
			mIsRewardedVideoAdLoaded = false;
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoAdFailedToLoad(errorCode);
			}
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoAdLeftApplication();
			}
		}

		@Override
		public void onRewardedVideoAdLoaded() {
			mIsRewardedVideoAdLoaded = true;
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoAdLoaded();
			}
		}

		@Override
		public void onRewardedVideoAdOpened() {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoAdOpened();
			}
		}

		@Override
		public void onRewardedVideoStarted() {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoStarted();
			}
		}
	}
}
