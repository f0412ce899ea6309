package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge between a Unity game and the Facebook SDK, the twin of ShareVK; every result goes back to
 * Unity through UnitySendMessage to the game object set by setGameObjectName, as "__FB_" methods.
 */
public class ShareFacebook {
	private static final String TAG = "ShareFacebook";
	/**
	 * Values for mPendingAction, where 0 means nothing is pending; only one result is held at a
	 * time, so a later one replaces an earlier one.
	 */
	private static int PENDING_ACTION_LOGIN_SUCCESS = 1;
	private static int PENDING_ACTION_LOGIN_FAILED = 2;
	
	protected Activity mActivity = null;
	private final CallbackManager mCallbackManager = CallbackManager.Factory.create();
	private Hashtable<String, String> mDictinaryData = new Hashtable<String, String>();
	private String mPermissions = "public_profile";
	private String mPicture = "";
	private FbEventData mLiveEventData = new FbEventData();
	private int mPendingAction = 0;
	private boolean mIsLoginSuccess = false;
	private boolean mIsGamePaused = false;
	private boolean mIsInited = false;
	private String mGameObjectName = "";
	
	public ShareFacebook(Activity activity) {
		mActivity = activity;
		LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);
		// The game's pause and resume hold back login results the way ShareVK.onPause/onResume do.
		activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
			@Override
			public void onActivityPaused(Activity a) {
				if (a == mActivity) onPause();
			}
			
			@Override
			public void onActivityResumed(Activity a) {
				if (a == mActivity) onResume();
			}
		});
	}
	
	public void setGameObjectName(String gameObjectName) {
		mGameObjectName = gameObjectName;
	}
	
	/**
	 * Must be fed from the host Activity's onActivityResult, or sign-in and dialog results never
	 * arrive; returns false if no sign-in or dialog asked for this request code.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only the first call takes effect. The audience is the comma-separated list of read
	 * permissions asked for at login (e.g. "public_profile,email").
	 */
	public void configDeveloperInfo(String appId, String audience) {
		if (mIsInited) {
			return;
		}
		mIsInited = true;
		FacebookSdk.setApplicationId(appId);
		if (audience != null && !audience.isEmpty()) {
			mPermissions = audience;
		}
	}
	
	/**
	 * Opens Facebook's sign-in screen; throws when it cannot (no application id).
	 */
	public void login() {
		if (mIsLoginSuccess) {
			sendLoginSuccess();
			return;
		}
		
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null && !accessToken.isExpired()) {
			getUserInformation();
			return;
		}
		
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "login, permissions: " + mPermissions);
		}
		LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList(mPermissions.split("\\s*,\\s*")));
	}
	
	public void logout() {
		mDictinaryData.clear();
		mIsLoginSuccess = false;
		LoginManager.getInstance().logOut();
	}
	
	/**
	 * Unknown keys give "". After a successful login the keys are token, id, name, email and
	 * photoURL.
	 */
	public String getValue(String key) {
		if (key != null && mDictinaryData.containsKey(key)) {
			return mDictinaryData.get(key);
		}
		return "";
	}
	
	/** Asks the Graph API for the signed-in user and fills the values from the answer. */
	private void getUserInformation() {
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,email,picture.type(large)");
		new GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				try {
					if (response.getError() != null) {
						throw response.getError().getException();
					}
					JSONObject me = response.getJSONObject();
					JSONObject picture = me.optJSONObject("picture");
					JSONObject pictureData = picture == null ? null : picture.optJSONObject("data");
					
					mDictinaryData.put("token", AccessToken.getCurrentAccessToken().getToken());
					mDictinaryData.put("id", me.getString("id"));
					mDictinaryData.put("name", me.optString("name"));
					mDictinaryData.put("email", me.optString("email"));
					mDictinaryData.put("photoURL", pictureData == null ? "" : pictureData.optString("url"));
					mIsLoginSuccess = true;
					
					sendLoginSuccess();
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "getUserInformation, error: " + e.toString());
					}
					// As in ShareVK: the next login() starts a fresh sign-in.
					sendLoginFailed(e.toString());
					logout();
				}
			}
		}).executeAsync();
	}
	
	/**
	 * While paused the result is kept in mPendingAction and sent again from onResume().
	 */
	private void sendLoginSuccess() {
		if (mIsGamePaused) {
			mPendingAction = PENDING_ACTION_LOGIN_SUCCESS;
			return;
		}
		mPendingAction = 0;
		sendToUnity("__FB_LoginSuccess", "");
	}
	
	public void sendLoginFailed(String error) {
		if (mIsGamePaused) {
			mPendingAction = PENDING_ACTION_LOGIN_FAILED;
			return;
		}
		mPendingAction = 0;
		sendToUnity("__FB_LoginFailed", error);
	}
	
	private void sendToUnity(String method, String message) {
		if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
			UnityPlayer.UnitySendMessage(mGameObjectName, method, message);
		}
	}
	
	/** The picture (an image URL) shown with later shares, likes and invites' links. */
	public void setPicture(String picture) {
		mPicture = picture;
	}
	
	/** Keys read: "title", "description" and "link"; the picture is the one set by setPicture. */
	public void share(HashMap<String, String> dictionary) {
		showLink(new ShareDialog(mActivity), "Share", dictionary.get("title"), dictionary.get("description"), dictionary.get("link"));
	}
	
	public void Like(String title, String content, String url) {
		showLink(new ShareDialog(mActivity), "Like", title, content, url);
	}
	
	/** Sends the app's link to friends through Messenger, asking them for help. */
	public void AskHelp(String url, String image) {
		ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(toUri(url)).setImageUrl(toUri(image)).build();
		show(new MessageDialog(mActivity), content, new UnityDialogCallback<Sharer.Result>("AskHelp"));
	}
	
	private static Uri toUri(String text) {
		return text == null ? null : Uri.parse(text);
	}
	
	private void showLink(ShareDialog dialog, String name, String title, String description, String link) {
		ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle(title).setContentDescription(description)
				.setContentUrl(toUri(link)).setImageUrl(toUri(mPicture)).build();
		show(dialog, content, new UnityDialogCallback<Sharer.Result>(name));
	}
	
	/**
	 * Keys read as in share(); Unity gets the parameters plus the outcome in "__FB_OnSendMessage",
	 * e.g. {"title":"hi","result":"true","msg":""}.
	 */
	public void SendToMessage(final HashMap<String, String> parameters) {
		ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle(parameters.get("title"))
				.setContentDescription(parameters.get("description")).setContentUrl(toUri(parameters.get("link"))).setImageUrl(toUri(mPicture)).build();
		show(new MessageDialog(mActivity), content, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) { onSendMessage("true", ""); }
			
			@Override
			public void onCancel() { onSendMessage("false", "canceled"); }
			
			@Override
			public void onError(FacebookException error) { onSendMessage("false", error.getMessage()); }
			
			private void onSendMessage(String result, String msg) {
				HashMap<String, String> answer = new HashMap<String, String>(parameters);
				answer.put("result", result);
				answer.put("msg", msg);
				sendToUnity("__FB_OnSendMessage", new JSONObject(answer).toString());
			}
		});
	}
	
	/**
	 * The keys message, title, data, to, object_id and action_type (send, askfor or turn) go into
	 * the request, others are not sent; Unity gets {"request": id, "to": [recipients]} on success.
	 */
	public void sendGameRequest(JSONObject parameters) {
		GameRequestContent.Builder builder = new GameRequestContent.Builder();
		if (parameters.has("message")) builder.setMessage(parameters.optString("message"));
		if (parameters.has("title")) builder.setTitle(parameters.optString("title"));
		if (parameters.has("data")) builder.setData(parameters.optString("data"));
		if (parameters.has("to")) builder.setTo(parameters.optString("to"));
		if (parameters.has("object_id")) builder.setObjectId(parameters.optString("object_id"));
		if (parameters.has("action_type")) {
			builder.setActionType(GameRequestContent.ActionType.valueOf(parameters.optString("action_type").toUpperCase()));
		}
		show(new GameRequestDialog(mActivity), builder.build(), new UnityDialogCallback<GameRequestDialog.Result>("GameRequest") {
			@Override
			protected String successMessage(GameRequestDialog.Result result) throws Exception {
				return new JSONObject().put("request", result.getRequestId()).put("to", new JSONArray(result.getRequestRecipients())).toString();
			}
		});
	}
	
	public void Invite(String url, String image) {
		Invite(new AppInviteContent.Builder().setApplinkUrl(url).setPreviewImageUrl(image).build());
	}
	
	public void Invite(String url, String image, String promotionText, String promotionCode) {
		Invite(new AppInviteContent.Builder().setApplinkUrl(url).setPreviewImageUrl(image)
				.setPromotionDetails(promotionText, promotionCode).build());
	}
	
	private void Invite(AppInviteContent content) {
		show(new AppInviteDialog(mActivity), content, new UnityDialogCallback<AppInviteDialog.Result>("Invite"));
	}
	
	private <CONTENT, RESULT> void show(final FacebookDialogBase<CONTENT, RESULT> dialog, final CONTENT content,
										final FacebookCallback<RESULT> callback) {
		dialog.registerCallback(mCallbackManager, callback);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dialog.show(content);
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "show, error: " + e.toString());
					}
					callback.onError(new FacebookException(e.toString()));
				}
			}
		});
	}
	
	/**
	 * Sends the Graph API request; Unity gets the raw answer in "__FB_GraphRequestSuccess" or the
	 * error in "__FB_GraphRequestFailed".
	 */
	public void doGraphRequest(String httpMethod, String action, HashMap<String, String> parameters) {
		try {
			Bundle bundle = new Bundle();
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				bundle.putString(entry.getKey(), entry.getValue());
			}
			new GraphRequest(AccessToken.getCurrentAccessToken(), action, bundle, HttpMethod.valueOf(httpMethod.toUpperCase()), new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					if (response.getError() != null) {
						sendToUnity("__FB_GraphRequestFailed", response.getError().getErrorMessage());
					} else {
						sendToUnity("__FB_GraphRequestSuccess", response.getRawResponse());
					}
				}
			}).executeAsync();
		} catch (Throwable e) {
			sendToUnity("__FB_GraphRequestFailed", e.toString());
		}
	}
	
	/** The event's name is under "eventName"; the other entries are its parameters. */
	public void logEvent(HashMap<String, String> parameters) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (!"eventName".equals(entry.getKey())) {
				bundle.putString(entry.getKey(), entry.getValue());
			}
		}
		String eventName = parameters.get("eventName");
		if (eventName == null || eventName.isEmpty()) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "logEvent, no eventName: " + parameters);
			}
			return;
		}
		AppEventsLogger.newLogger(mActivity).logEvent(eventName, bundle);
	}
	
	/**
	 * Creates a live video on the user's timeline; FacebookManager.onCreateLiveCallback gets ""
	 * or ERROR_NO_ACCOUNT (not signed in), ERROR_CONNECT_FAILED (the request failed) or
	 * ERROR_NO_EVENTDATA (the answer has no id or stream_url).
	 */
	public void startCreateLiveEvent(final String title, final String description) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null || accessToken.isExpired()) {
			FacebookManager.onCreateLiveCallback(false, FacebookManager.ERROR_NO_ACCOUNT);
			return;
		}
		Bundle parameters = new Bundle();
		parameters.putString("title", title);
		parameters.putString("description", description);
		parameters.putString("status", "LIVE_NOW");
		parameters.putString("fields", "id,stream_url,permalink_url,picture");
		new GraphRequest(accessToken, "me/live_videos", parameters, HttpMethod.POST, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "startCreateLiveEvent, error: " + response.getError().getErrorMessage());
					}
					FacebookManager.onCreateLiveCallback(false, FacebookManager.ERROR_CONNECT_FAILED);
					return;
				}
				JSONObject live = response.getJSONObject();
				String id = live.optString("id"), streamUrl = live.optString("stream_url");
				if (id.isEmpty() || streamUrl.isEmpty()) {
					FacebookManager.onCreateLiveCallback(false, FacebookManager.ERROR_NO_EVENTDATA);
					return;
				}
				mLiveEventData = new FbEventData(id, title, description, live.optString("picture"), streamUrl, live.optString("permalink_url"));
				FacebookManager.onCreateLiveCallback(true, "");
			}
		}).executeAsync();
	}
	
	/** The current live video; all values are "" when none was created or it has ended. */
	public FbEventData GetLiveEventData() {
		return mLiveEventData;
	}
	
	/** Ends the live video on Facebook and forgets it. */
	public void stopLive() {
		String id = mLiveEventData.getId();
		mLiveEventData = new FbEventData();
		if (id.isEmpty()) {
			return;
		}
		Bundle parameters = new Bundle();
		parameters.putString("end_live_video", "true");
		new GraphRequest(AccessToken.getCurrentAccessToken(), id, parameters, HttpMethod.POST, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null && Utile.isDebug()) {
					Utile.LogError(TAG, "stopLive, error: " + response.getError().getErrorMessage());
				}
			}
		}).executeAsync();
	}
	
	private final FacebookCallback<LoginResult> mLoginCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult result) {
			getUserInformation();
		}
		
		@Override
		public void onCancel() {
			sendLoginFailed("canceled");
		}
		
		@Override
		public void onError(FacebookException error) {
			sendLoginFailed(error.getMessage());
		}
	};
	
	/** Reports a dialog's outcome as "__FB_<name>Success", "__FB_<name>Failed" or "__FB_<name>Canceled". */
	private class UnityDialogCallback<RESULT> implements FacebookCallback<RESULT> {
		private final String mName;
		
		UnityDialogCallback(String name) {
			mName = name;
		}
		
		protected String successMessage(RESULT result) throws Exception {
			return "";
		}
		
		@Override
		public void onSuccess(RESULT result) {
			try {
				sendToUnity("__FB_" + mName + "Success", successMessage(result));
			} catch (Throwable e) {
				sendToUnity("__FB_" + mName + "Failed", e.toString());
			}
		}
		
		@Override
		public void onCancel() {
			sendToUnity("__FB_" + mName + "Canceled", "");
		}
		
		@Override
		public void onError(FacebookException error) {
			sendToUnity("__FB_" + mName + "Failed", error.getMessage());
		}
	}
	
	private void onPause() {
		mIsGamePaused = true;
	}
	
	private void onResume() {
		mIsGamePaused = false;
		if (PENDING_ACTION_LOGIN_SUCCESS == mPendingAction) {
			sendLoginSuccess();
		} else if (PENDING_ACTION_LOGIN_FAILED == mPendingAction) {
			sendLoginFailed("onResume");
		}
	}
}
