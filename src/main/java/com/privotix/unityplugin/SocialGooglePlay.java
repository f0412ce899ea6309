/*
 * Bridges Unity scripts to Google Play sign-in, leaderboards and achievements through one static
 * SocialGooglePlayHelper, and reports results back to a Unity GameObject with UnitySendMessage.
 * Init must run before InitSocialGooglePlay, because the client id is read only when the helper is
 * built. InitSocialGooglePlay also stores the context and the target object name that every
 * callback shares. Each later call returns quietly while the helper is null. The hosting activity
 * must pass its results to OnActivityResult so the helper can finish the flows it starts.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class SocialGooglePlay {

    private static final String TAG = "SocialGooglePlay";
    /**
     * Set only by InitSocialGooglePlay, so it stays null until then; the Play Services
     * availability check reads it.
     */
    private static Context mContext = null;
    /**
     * Read only when the helper is constructed, and Init overwrites it only with a non-empty
     * value.
     */
    private static String mClientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    private static SocialGooglePlayHelper mSocialGooglePlayHelper = null;
    /**
     * An empty name means there is no Unity target: every callback below checks it and sends
     * nothing.
     */
    private static String mUnityGameObject = "";
    private static final String ERROR_NO_ACCOUNT = "ERROR_NO_ACCOUNT";
    private static final String ERROR_UNINIT = "ERROR_UNINIT";

	/**
	 * A null map only logs and returns. A present clientId is converted with toString, and an
	 * empty result keeps the current id. For example, {"clientId": ""} leaves the default in
	 * place, while {"clientId": "abc"} makes helpers built afterwards use "abc".
	 */
	public static void Init(Map<String, Object> configMap) {
		if (configMap == null) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG + ", Init, Error: parameters is null");
            }
			return;
		}

		String clientId = "";
		if (configMap.containsKey("clientId")) {
			clientId = configMap.get("clientId").toString();
		}

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG + ", Init, clientId: " + clientId);
        }
        if (clientId != null && !clientId.isEmpty()) {
            mClientId = clientId;
        }
	}

	/**
	 * Each call builds a fresh helper and listener, replacing any previous one, so Init must
	 * already have set the client id. The listener sends OnSetTokenType before every outcome, so
	 * Unity knows the token type before it handles success or failure.
	 */
	public static void InitSocialGooglePlay(final Activity unityActivity, String unityGameObject) {
		mContext = unityActivity;
		mUnityGameObject = unityGameObject;
		mSocialGooglePlayHelper = new SocialGooglePlayHelper(unityActivity, mClientId);
		mSocialGooglePlayHelper.setSignInListener(new SocialGooglePlayHelper.SignInListener() {
			@Override
			public void onSignInSilently() {
                if (mUnityGameObject != null && !mUnityGameObject.isEmpty()) {
                    // 獲取 Token 的類型
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnLightLoginSuccess", "");
                }
			}

			@Override
			public void onSignInSucceeded(String email, String id, String token) {
                if (mUnityGameObject != null && !mUnityGameObject.isEmpty()) {
                    // 獲取 Token 的類型
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());

                    // 帳號
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetEmail", email);

                    // 帳號識別碼
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetAccount", id);

                    // Server Token
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetToken", token);

                    // Login Success
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInSucceeded", "");
                }
			}

			@Override
			public void onSignInFailed(String msg) {
				// A null failure message is replaced, so Unity always receives a string.
				if (msg == null) {
					msg = "Unkhown Error";
				}

                if (mUnityGameObject != null && !mUnityGameObject.isEmpty()) {
                    // 獲取 Token 的類型
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());

                    // Login Failed
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInFailed", msg);
                }
			}
		});
	}

	/**
	 * Returns true only when Play Services reports SUCCESS for the stored context. Any Throwable
	 * from the check is logged in debug mode and yields false.
	 */
	public static boolean isGooglePlayServicesAvailable() {
        boolean isAvailable = false;

        try {
            GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
            int checkReuslt = gaa.isGooglePlayServicesAvailable(mContext);
            isAvailable = checkReuslt == ConnectionResult.SUCCESS;
        } catch (Throwable ex) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG + ", isGooglePlayServicesAvailable, Throwable: " + ex.toString());
            }
        }

        return isAvailable;
	}

    /**
     * Unity receives only a message string via _onChooseAccountCallback. It is empty for a
     * non-empty chosen name, ERROR_NO_ACCOUNT for a null or empty name, "USER CANCEL" on cancel,
     * and ERROR_UNINIT when InitSocialGooglePlay has not run.
     */
    public static void ChooseAccount() {
        if (mSocialGooglePlayHelper != null) {
            SocialGooglePlayHelper.ChooseAccountCallback callback = new SocialGooglePlayHelper.ChooseAccountCallback() {
                @Override
                public void onChoose(String currentName) {
                    boolean result = (currentName != null && !currentName.isEmpty());
                    _onChooseAccountCallback(result, (result ? "" : ERROR_NO_ACCOUNT));
                }

                @Override
                public void onCancel() {
                    _onChooseAccountCallback(false, "USER CANCEL");
                }
            };

            mSocialGooglePlayHelper.chooseAccount(callback);
        } else {
            _onChooseAccountCallback(false, ERROR_UNINIT);
        }
    }

    // 靜默登入 Google Play
    public static void LoginWithoutToken() {
        if (mSocialGooglePlayHelper == null) {
            return;
        }

        mSocialGooglePlayHelper.ResetCloseReconnectFlag();
        mSocialGooglePlayHelper.signInSilently();
    }

    // 登入 Google Play
    public static void Login() {
        if (mSocialGooglePlayHelper == null) {
            return;
        }

        mSocialGooglePlayHelper.signIn();
    }

	public static void Logout() {
        if (mSocialGooglePlayHelper == null) {
            return;
        }

		mSocialGooglePlayHelper.signOut();
	}

	public static void RevokeAccess() {
        if (mSocialGooglePlayHelper == null) {
            return;
        }

		mSocialGooglePlayHelper.revokeAccess();
	}

	/**
	 * The score string is passed to the helper unchanged; nothing is parsed or checked here.
	 */
	public static void SubmitScore(String leaderboardId, String score) {
        if (mSocialGooglePlayHelper == null) {
            return;
        }

        mSocialGooglePlayHelper.submitScore(leaderboardId, score);
    }

    public static void ShowLeaderboard(String leaderboardId) {
        if (mSocialGooglePlayHelper == null) {
            return;
        }

        mSocialGooglePlayHelper.showLeaderboard(leaderboardId);
    }

    public static void UnlockAchievement(String achievements_id) {
        if (mSocialGooglePlayHelper == null) {
            return;
        }

        mSocialGooglePlayHelper.unlockAchievement(achievements_id);
    }

    public static void ShowAchievements() {
        if (mSocialGooglePlayHelper == null) {
            return;
        }

        mSocialGooglePlayHelper.showAchievements();
    }

	/**
	 * 轉發 Activity 的 onActivityResult。
	 */
	public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity's onActivityResult must call this method. Results that arrive before the
		// helper exists are dropped.
		if (mSocialGooglePlayHelper == null) {
			return;
		}

		mSocialGooglePlayHelper.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Unity never receives the success flag itself; on success ChooseAccount passes an empty
     * message, so the receiver must treat an empty string as success. A failure with a null or
     * empty message gets a TAG-prefixed fallback text, so a failure is never reported as empty.
     */
    private static void _onChooseAccountCallback(boolean success, String errorMessage) {
        if (!success) {
            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = new String(TAG + ", onChooseAccountCallback, error: undefined error");
            }
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onChooseAccountCallback, success: " + success + ", errorMsg: " + errorMessage);
        }

        if (mUnityGameObject != null && !mUnityGameObject.isEmpty()) {
            UnityPlayer.UnitySendMessage(mUnityGameObject, "onChooseGooglePlayAccount", errorMessage);
        }
    }
}
