/*
 * Static entry points that a Unity game calls to drive rewarded video ads, delegating to the
 * single AdMob instance and sending each ad event back to a named Unity game object as a JSON
 * string. Init must be called first; until then the calls that use the instance log under debug
 * and return false or nothing. Load attaches a fresh forwarding listener before each load, and
 * that listener passes events both to an optional Java listener and, when a game object name is
 * set, to Unity methods named after the event. SetDebug switches logging here and in AdMob
 * together.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdMobManager {

	private static final String TAG = "AdMobManager";

	private static Activity mActivity;
	private static AdMob mInstance;

	private static boolean mDebug = false;
	private static String mAppId = "";

	/**
	 * Name of the Unity game object that receives event messages; while it is empty, events are
	 * not sent to Unity.
	 */
	private static String mGameObjectName = "";

	public static void SetDebug(boolean enabled)
	{
		mDebug = enabled;
		AdMob.SetDebug(enabled);
	}

	public static void SetCallback(String gameObjectName)
	{
		mGameObjectName = gameObjectName;
	}

	/**
	 * Stores the activity and app id, then gets the shared AdMob instance and starts its
	 * initialization; the ad object becomes usable only after the UI-thread step in init has run.
	 */
	public static void Init(Activity activity, String appId)
	{
		mActivity = activity;
		mAppId = appId;
		mInstance = AdMob.getInstance(mActivity, mAppId);
		mInstance.init();
	}

	/**
	 * Returns false before Init even for the rewarded format, unlike AdMob.isAvailable, which
	 * checks only the name.
	 */
	public static boolean IsAvailable(final String adFormat)
	{
		if (null == mInstance) {
			if (mDebug) {
				Log.e(TAG, "IsAvailable, mInstance is null");
			}
			return false;
		}
		return mInstance.isAvailable(adFormat);
	}

	/**
	 * Rejects a null or empty format before logging; jsonParameters is only logged. Before each
	 * load it replaces AdMob's outside listener with a new forwarding listener, but AdMob keeps it
	 * only once its ad object exists, so a Load made before init's UI-thread step has run sends no
	 * events here.
	 */
	public static void Load(final String adFormat, final String adUnitId, final String jsonParameters, final boolean isTestDevice) {
		if (null == adFormat || adFormat.isEmpty()) {
			if (mDebug) {
				Log.e(TAG, "Load, adFormat is null or empty");
			}
			return;
		}
		if (mDebug) {
			Log.d(TAG, "Load, adFormat: " + adFormat + ", adUnitId: " + adUnitId + ", jsonParameters: " + jsonParameters + ", isTestDevice: " + isTestDevice);
		}
		if (null == mInstance) {
			if (mDebug) {
				Log.e(TAG, "Load, mInstance is null");
			}
			return;
		}
		mInstance.setRewardedVideoAdListener(new AdMobRewardedVideoAdListener());
		mInstance.load(adFormat, adUnitId, isTestDevice);
	}

	/**
	 * Optional Java listener that receives each event before the Unity message is sent.
	 */
	private static RewardedVideoAdListener mRewardedVideoAdListener;

	/**
	 * Ignored when Init has not been called, so the listener is only kept after Init.
	 */
	public static void SetRewardedVideoAdListener(RewardedVideoAdListener rewardedVideoAdListener)
	{
		if (null == mInstance) {
			if (mDebug) {
				Log.e(TAG, "SetRewardedVideoAdListener, mInstance is null");
			}
			return;
		}
		mRewardedVideoAdListener = rewardedVideoAdListener;
	}

	public static boolean IsLoaded(final String adFormat)
	{
		if (null == mInstance) {
			if (mDebug) {
				Log.e(TAG, "IsLoaded, mInstance is null");
			}
			return false;
		}
		return mInstance.isLoaded(adFormat);
	}

	public static void Show(final String adFormat)
	{
		if (null == mInstance) {
			if (mDebug) {
				Log.e(TAG, "Show, mInstance is null");
			}
			return;
		}
		mInstance.show(adFormat);
	}

	/**
	 * Uses the same mapping as AdMob, so Unity messages and Java callers see the same reason text.
	 */
	public static String GetErrorReason(int errorCode)
	{
		return AdMob.GetErrorReason(errorCode);
	}

	/**
	 * Passes the host lifecycle to AdMob, which acts only if the last Show was the rewarded
	 * format; Pause and Destroy work the same way.
	 */
	public static void Resume()
	{
		if (null == mInstance) {
			if (mDebug) {
				Log.e(TAG, "Resume, mInstance is null");
			}
			return;
		}
		mInstance.resume();
	}

	public static void Pause()
	{
		if (null == mInstance) {
			if (mDebug) {
				Log.e(TAG, "Pause, mInstance is null");
			}
			return;
		}
		mInstance.pause();
	}

	public static void Destroy()
	{
		if (null == mInstance) {
			if (mDebug) {
				Log.e(TAG, "Destroy, mInstance is null");
			}
			return;
		}
		mInstance.destroy();
	}

	/**
	 * Logs the result under debug before checking the instance, then passes it on to AdMob, which
	 * ignores it.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mDebug) {
			Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
		}
		if (null == mInstance) {
			return;
		}
		mInstance.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Forwards each SDK event first to the Java listener, then, when a game object name is set,
	 * encodes the event data as a JSON object and calls the Unity method named after the event. If
	 * JSON encoding throws, msg stays empty and the message is still sent with an empty string.
	 */
	private static final class AdMobRewardedVideoAdListener implements RewardedVideoAdListener {
		@Override
		public void onRewarded(final RewardItem item) {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewarded(item);
			}
			if (null == mGameObjectName || mGameObjectName.isEmpty()) {
				return;
			}
			// Example: a reward with type "coins" and amount 10 gives
			// {"type":"coins","amount":10}, with keys in either order; a null type becomes an
			// empty string, so the key is always present.
			Map<String, Object> map = new HashMap<>();
			String type = item.getType();
			if (null == type) {
				type = "";
			}
			int amount = item.getAmount();
			map.put("type", type);
			map.put("amount", amount);
			String msg = "";
			try {
				JSONObject jsonObject = new JSONObject(map);
				msg = jsonObject.toString();
			} catch (Throwable e) {
				if (mDebug) {
					Log.e(TAG, "onRewarded, Throwable: " + e.toString());
				}
			}
			if (mDebug) {
				Log.e(TAG, "onRewarded, msg: " + msg);
			}
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewarded", msg);
		}

		@Override
		public void onRewardedVideoAdClosed() {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoAdClosed();
			}
			if (null == mGameObjectName || mGameObjectName.isEmpty()) {
				return;
			}
			// Events without data send an empty map, which encodes as "{}", so Unity still gets an
			// object it can parse.
			Map<String, Object> map = new HashMap<>();
			String msg = "";
			try {
				JSONObject jsonObject = new JSONObject(map);
				msg = jsonObject.toString();
			} catch (Throwable e) {
				if (mDebug) {
					Log.e(TAG, "onRewardedVideoAdClosed, Throwable: " + e.toString());
				}
			}
			if (mDebug) {
				Log.e(TAG, "onRewardedVideoAdClosed, msg: " + msg);
			}
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoAdClosed", msg);
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(final int errorCode) {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoAdFailedToLoad(errorCode);
			}
			if (null == mGameObjectName || mGameObjectName.isEmpty()) {
				return;
			}
			// The message carries the raw code and its reason text; for example, a no-fill code
			// gives errorReason "No fill".
			Map<String, Object> map = new HashMap<>();
			map.put("errorCode", errorCode);
			map.put("errorReason", GetErrorReason(errorCode));
			String msg = "";
			try {
				JSONObject jsonObject = new JSONObject(map);
				msg = jsonObject.toString();
			} catch (Throwable e) {
				if (mDebug) {
					Log.e(TAG, "onRewardedVideoAdFailedToLoad, Throwable: " + e.toString());
				}
			}
			if (mDebug) {
				Log.e(TAG, "onRewardedVideoAdFailedToLoad, msg: " + msg);
			}
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoAdFailedToLoad", msg);
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoAdLeftApplication();
			}
			if (null == mGameObjectName || mGameObjectName.isEmpty()) {
				return;
			}
			Map<String, Object> map = new HashMap<>();
			String msg = "";
			try {
				JSONObject jsonObject = new JSONObject(map);
				msg = jsonObject.toString();
			} catch (Throwable e) {
				if (mDebug) {
					Log.e(TAG, "onRewardedVideoAdLeftApplication, Throwable: " + e.toString());
				}
			}
			if (mDebug) {
				Log.e(TAG, "onRewardedVideoAdLeftApplication, msg: " + msg);
			}
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoAdLeftApplication", msg);
		}

		@Override
		public void onRewardedVideoAdLoaded() {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoAdLoaded();
			}
			if (null == mGameObjectName || mGameObjectName.isEmpty()) {
				return;
			}
			Map<String, Object> map = new HashMap<>();
			String msg = "";
			try {
				JSONObject jsonObject = new JSONObject(map);
				msg = jsonObject.toString();
			} catch (Throwable e) {
				if (mDebug) {
					Log.e(TAG, "onRewardedVideoAdLoaded, Throwable: " + e.toString());
				}
			}
			if (mDebug) {
				Log.d(TAG, "onRewardedVideoAdLoaded, msg: " + msg);
			}
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoAdLoaded", msg);
		}

		@Override
		public void onRewardedVideoAdOpened() {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoAdOpened();
			}
			if (null == mGameObjectName || mGameObjectName.isEmpty()) {
				return;
			}
			Map<String, Object> map = new HashMap<>();
			String msg = "";
			try {
				JSONObject jsonObject = new JSONObject(map);
				msg = jsonObject.toString();
			} catch (Throwable e) {
				if (mDebug) {
					Log.e(TAG, "onRewardedVideoAdOpened, Throwable: " + e.toString());
				}
			}
			if (mDebug) {
				Log.e(TAG, "onRewardedVideoAdOpened, msg: " + msg);
			}
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoAdOpened", msg);
		}

		@Override
		public void onRewardedVideoStarted() {
			if (mRewardedVideoAdListener != null) {
				mRewardedVideoAdListener.onRewardedVideoStarted();
			}
			if (null == mGameObjectName || mGameObjectName.isEmpty()) {
				return;
			}
			Map<String, Object> map = new HashMap<>();
			String msg = "";
			try {
				JSONObject jsonObject = new JSONObject(map);
				msg = jsonObject.toString();
			} catch (Throwable e) {
				if (mDebug) {
					Log.e(TAG, "onRewardedVideoStarted, Throwable: " + e.toString());
				}
			}
			if (mDebug) {
				Log.e(TAG, "onRewardedVideoStarted, msg: " + msg);
			}
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewardedVideoStarted", msg);
		}
	}
}
