/*
 * Connects a Unity game to the VK Android SDK for initialization, login with a profile fetch, a
 * share dialog, the friend list and messages.send, and reports each outcome to Unity through
 * UnitySendMessage to the game object named by setGameObjectName. Public methods are called by the
 * game, and every SDK call is posted to the activity's UI thread. SDK listeners route results into
 * private notify methods. In the login path, login() opens VKSdk.login, the host forwards
 * onActivityResult, the result callback fetches the user's profile, and mLoginRequestListener
 * stores it in mDictinaryData for getValue. Login results that arrive while the game is paused are
 * held and delivered from onResume, so the host must forward onPause and onResume.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.methods.VKApiMessages;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class ShareVK {
	private static final String TAG = "ShareVK";
	/**
	 * Permission scopes requested from VK when the login screen is opened.
	 */
	private static final String[] sMyScope = new String[] {
																"friends",
																"wall",
																"photos",
																"docs"
															};
	/**
	 * Values stored in mPendingAction; 0 means no login result is waiting.
	 */
	private static int PENDING_ACTION_LOGIN_SUCCESS = 1;
	private static int PENDING_ACTION_LOGIN_FAILED = 2;
	
	/**
	 * Cast to Activity before every runOnUiThread and for login and the share dialog, so it must
	 * be an Activity.
	 */
	protected Context mContext = null;
	protected ShareVK mAdapter;
	protected String mAppKey, mAppSecret, mApiVer;
	/**
	 * Profile fields from the last successful user fetch, read through getValue; cleared by logout
	 * and when the tracked token becomes null.
	 */
	private Hashtable<String, String> mDictinaryData = new Hashtable<String, String>();
	private HashMap<String, String> mShareDictionary = new HashMap<String, String>();
	/**
	 * Parameters of the last SendMessage call, echoed back to Unity with "result" and "msg" added.
	 */
	private Map<String, Object> mSendMessageParameters = new HashMap<String, Object>();
	/**
	 * Holds a login result produced while paused, until onResume delivers it.
	 */
	private int mPendingAction = 0;
	/**
	 * Set only after the profile fetch succeeds, and it lets login() answer at once without
	 * contacting VK.
	 */
	private boolean mIsLoginSuccess = false;
	private boolean mIsGamePaused = false;
	/**
	 * Set before the UI-thread initialization runs, so later calls return early even if both
	 * initialization attempts fail.
	 */
	private boolean mIsInited = false;
	/**
	 * While empty or null, no callback of any kind reaches Unity.
	 */
	private String mGameObjectName = "";
	
	public ShareVK(Context context) {
		mContext = context;
		mAdapter = this;
	}
	
	public void setGameObjectName(String gameObjectName) {
		mGameObjectName = gameObjectName;
	}
	
	/**
	 * Returns true when the VK SDK consumed this activity result; a login result continues in
	 * mActivityResultCallback, and any throwable yields false.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean returnValue = false;
		
		try {
			returnValue = VKSdk.onActivityResult(requestCode, resultCode, data, mActivityResultCallback);
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError("ShareVKonActivityResult, error: " + e.toString());
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Initializes the VK SDK once; falls back to the default initialization
	 * if the app id cannot be used.
	 */
	public void configDeveloperInfo(String appId, String appSecret, String apiVer) {
		if (mIsInited) {
			return;
		}
		
		if (Utile.isDebug()) {
			Utile.LogDebug("ShareVKconfigDeveloperInfo, appId: " + appId + ", apiVer: " + apiVer);
		}
		
		mIsInited = true;
		mAppKey = appId;
		mAppSecret = appSecret;
		mApiVer = apiVer;
		
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				try {
					// Tracking starts before initialization, so token changes are seen even if
					// customInitialize then throws.
					mVkAccessTokenTracker.startTracking();
					
					// A non-numeric app id such as "abc" makes parseInt throw, which falls through
					// to the plain VKSdk.initialize(context) below.
					VKSdk.customInitialize(mContext, Integer.parseInt(mAppKey), mApiVer);
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogWarn("ShareVKconfigDeveloperInfo, customInitialize, error: " + e.toString());
					}
					
					try {
						VKSdk.initialize(mContext);
					} catch (Throwable e1) {
						if (Utile.isDebug()) {
							Utile.LogWarn("ShareVKconfigDeveloperInfo, initialize, error: " + e1.toString());
						}
					}
				}
			}
		});
	}
	
	/**
	 * Opens a Social Login In Session
	 */
	public void login() {
		// Three paths: profile already fetched, so report success; a valid token exists, so only
		// the profile is fetched; otherwise the VK login screen opens.
		if (mIsLoginSuccess) {
			if (Utile.isDebug()) {
				Utile.LogDebug("ShareVKlogin, is login, sendLoginSuccess");
			}
			
			sendLoginSuccess();
			return;
		}
		
		// A valid token already exists: only the user data has to be fetched.
		if (isLoggedIn()) {
			if (Utile.isDebug()) {
				Utile.LogDebug("ShareVKlogin, is login, getUserInformation");
			}
			
			getUserInformation();
			return;
		}
			
		
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				try {
					if (Utile.isDebug()) {
						Utile.LogDebug("ShareVKlogin");
					}
					
					// The outcome arrives later through the host's onActivityResult, not from this
					// call.
					VKSdk.login((Activity)mContext, sMyScope);
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError("ShareVKlogin, error: " + e.toString());
					}
					
					sendLoginFailed(e.toString());
				}
			}
		});
	}
	
	/**
	 * Logout the session.
	 */
	public void logout() {
		// Local state is cleared first, so it is reset even if VKSdk.logout throws.
		mDictinaryData.clear();
		mShareDictionary.clear();
		mSendMessageParameters.clear();
		mIsLoginSuccess = false;
		
		try {
			VKSdk.logout();
			
			if (Utile.isDebug()) {
				Utile.LogDebug("ShareVKlogout");
			}
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError("ShareVKlogout, error: " + e.toString());
			}
		}
	}
	
	/**
	 * Returns "" for an unknown key, for example getValue("id") before any login has completed.
	 */
	public String getValue(String key) {
		if (mDictinaryData != null && mDictinaryData.containsKey(key)) {
			return mDictinaryData.get(key);
		}
		
		return "";
	}
	
	private void getUserInformation() {
		// Without a token nothing is sent to Unity, so the caller gets neither success nor
		// failure.
		if (VKAccessToken.currentToken() == null) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "getUserInformation, error: currentToken is null");
			}
			return;
		}
		
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				try {
				    // The response is parsed by mLoginRequestListener, which chooses among these
				    // photo fields.
				    VKApi.users().get(VKParameters.from("fields", "id,first_name,last_name,photo_big,photo_max,photo_medium,photo,photo_max_orig"))
				    	.executeWithListener(mLoginRequestListener);
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "getUserInformation, error: " + e.toString());
					}
				}
			}
		});
	}
	
	private boolean isLoggedIn() {
		VKAccessToken accessToken = VKAccessToken.currentToken();
		if(accessToken == null) {
			return false;
		}
		
		// A token that exists but has expired counts as logged out, which sends login() to the VK
		// login screen.
		return !accessToken.isExpired();
	}
	
	private void sendLoginSuccess() {
		// While paused the result is kept and delivered from onResume().
		if (mIsGamePaused) {
			mPendingAction = PENDING_ACTION_LOGIN_SUCCESS;
			return;
		}
		// Clearing here means onResume's second check cannot fire after a success has just been
		// delivered.
		mPendingAction = 0;
		
		if (mGameObjectName != null && !mGameObjectName.isEmpty())
		{
			UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_LoginSuccess", "");	
		}
	}
	
	private void sendLoginFailed(String error) {
		if (mIsGamePaused) {
			mPendingAction = PENDING_ACTION_LOGIN_FAILED;
			return;
		}
		mPendingAction = 0;
		
		if (mGameObjectName != null && !mGameObjectName.isEmpty())
		{
			UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_LoginFailed", error);	
		}
	}
	
	/**
	 * Reads the keys "description" for the post text, "title" and "link" for the attached link,
	 * and "url" as a local file path for the attached image.
	 */
	public void Share(HashMap<String, String> dictionary) {
		mShareDictionary.clear();
		// A copy of the caller's map is kept and read later on the UI thread.
		mShareDictionary = new HashMap<String, String>(dictionary);
		
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				try {
					// getPhoto returns null when the file cannot be decoded or reading throws.
					Bitmap image = getPhoto();
					// This array stays empty; the image is attached through setAttachmentImages
					// instead.
					VKPhotoArray photos = new VKPhotoArray();
	                
					FragmentManager fragManager = ((Activity) mContext).getFragmentManager();
					mVKShareDialogBuilder = new VKShareDialogBuilder();
					mVKShareDialogBuilder.setText(mShareDictionary.get("description"));
					mVKShareDialogBuilder.setUploadedPhotos(photos);
					mVKShareDialogBuilder.setAttachmentImages(new VKUploadImage[]{
	                        new VKUploadImage(image, VKImageParameters.pngImage())
	                });
					mVKShareDialogBuilder.setAttachmentLink(mShareDictionary.get("title"), mShareDictionary.get("link"));
					mVKShareDialogBuilder.setShareDialogListener(mShareDialogListener);
					// Completion, cancel or error of the dialog is reported through
					// mShareDialogListener.
					mVKShareDialogBuilder.show(fragManager, "VK_SHARE_DIALOG");
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "Share, error: " + e.toString());
					}
				}
			}
		});
	}
	
	private Bitmap getPhoto() {
		try {
			// BitmapFactory.decodeFile returns null for a path it cannot decode, and any throwable
			// is also turned into null.
			return BitmapFactory.decodeFile(mShareDictionary.get("url"));
		} catch (Throwable e) {
			
		}
		
		return null;
	}
	
	private void VKShareSuccess() {	
		if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
			UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_ShareSuccess", "");	
		}
	}
	
	private void VKShareFailed(String error) {	
		if (mGameObjectName != null && !mGameObjectName.isEmpty())
		{
			UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_ShareFailed", error);	
		}
	}
	
	private void VKShareCanceled() {
		if (mGameObjectName != null && !mGameObjectName.isEmpty())
		{
			UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_ShareCanceled", "");	
		}
	}
	
	/**
	 * Without a token the call returns silently and Unity receives no result.
	 */
	public void VKGetFriendList() {
		if (VKAccessToken.currentToken() == null) {
			return;
		}
		
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				try {
					// Only ids are requested; the whole "response" object is forwarded to Unity as
					// a JSON string.
					VKApi.friends().get(VKParameters.from("fields", "id")).executeWithListener(mFriendRequestListener);
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "VKGetFriendList, error: " + e.toString());
					}
				}
			}
		});
	}
	
	private void VKGetFriendListSuccess(JSONObject response) {	
		if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
			UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_GetFriendListSuccess", response.toString());	
		}
	}
	
	private void VKGetFriendListFailed(String error) {
		if (mGameObjectName != null && !mGameObjectName.isEmpty())
		{
			UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_GetFriendListFailed", error);	
		}
	}
	
	/**
	 * The caller's keys become the messages.send request parameters unchanged; without a token
	 * nothing is sent and Unity gets no reply.
	 */
	public void SendMessage(Map<String, Object> parameters) {
		if (VKAccessToken.currentToken() == null) {
			return;
		}
		
		mSendMessageParameters.clear();
		// A copy of the caller's map is kept and later gets "result" and "msg" added before it is
		// sent back to Unity.
		mSendMessageParameters = new HashMap<String, Object>(parameters);
		
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				try {
					VKParameters keyValueParamDic = new VKParameters(mSendMessageParameters);
					VKRequest request = new VKApiMessagesExtension().send(keyValueParamDic);
					request.executeWithListener(mSendMessageListener);
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "SendMessage, error: " + e.toString());
					}
				}
			}
		});
	}
	
	/**
	 * Echoes the request back to Unity, for example {"message":"hi"} becomes
	 * {"message":"hi","result":"true","msg":""}; if building the JSON throws, Unity still gets the
	 * call with an empty string.
	 */
	private void onSendMessageSuccess() {
		if (mGameObjectName != null && !mGameObjectName.isEmpty())
		{
			String msg = "";
			
			try {
				mSendMessageParameters.put("result", "true");
				mSendMessageParameters.put("msg", "");
				
				msg = new JSONObject(mSendMessageParameters).toString();
			} catch (Throwable e) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "onSendMessageSuccess, error: " + e.toString());
				}
			}
			
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "onSendMessageSuccess, msg: " + msg);
			}
			
			UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_OnSendMessage", msg);	
		}
	}
	
	/**
	 * Same echo as on success, but with "result" set to "false" and "msg" carrying the VK error
	 * text.
	 */
	private void onSendMessageFailed(String error) {
		if (mGameObjectName != null && !mGameObjectName.isEmpty())
		{
			String msg = "";
			
			try {
				mSendMessageParameters.put("result", "false");
				mSendMessageParameters.put("msg", error);
				
				msg = new JSONObject(mSendMessageParameters).toString();
			} catch (Throwable e) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "onSendMessageFailed, error: " + e.toString());
				}
			}
			
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "onSendMessageFailed, msg: " + msg);
			}
			
			UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_OnSendMessage", msg);	
		}
	}

	/**
	 * A null token produces no message to Unity; a non-null one continues to the profile fetch,
	 * which reports success or failure.
	 */
	private final VKCallback<VKAccessToken> mActivityResultCallback = new VKCallback<VKAccessToken>() {
	    @Override
	    public void onResult(VKAccessToken res) {
	    	if (res != null) {
	    		if (Utile.isDebug()) {
					Utile.LogDebug("ShareVKonActivityResult, accessToken: " + res.toString());
				}
	    		
	    		getUserInformation();
	    	}
	    }
	    @Override
	    public void onError(VKError error) {
	    	if (Utile.isDebug()) {
				Utile.LogError("ShareVKonActivityResult, error: " + error.toString());
			}
	    	
	    	sendLoginFailed(error.toString());
	    }
	};
	
	/**
	 * A null new token clears cached data and mIsLoginSuccess, so the next login() no longer
	 * answers from stale state.
	 */
	private final VKAccessTokenTracker mVkAccessTokenTracker = new VKAccessTokenTracker() {
	    @Override
	    public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
	        if (newToken == null) {
	        	if (Utile.isDebug()) {
					Utile.LogWarn("ShareVKonVKAccessTokenChanged, newToken is null");
				}
	        	
	        	mDictinaryData.clear();
	    		mShareDictionary.clear();
	    		mSendMessageParameters.clear();
	    		mIsLoginSuccess = false;
	        }
	    }
	};
	
	/**
	 * Completes the login: the profile is stored in mDictinaryData before success is reported to
	 * Unity.
	 */
	private final VKRequest.VKRequestListener mLoginRequestListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse vkResponse) {
        	try {
        		if (Utile.isDebug()) {
    				Utile.LogDebug("ShareVKmLoginRequestListener, onComplete, vkResponse: " + vkResponse.toString());
    			}
        		
        		String token = "";
        		VKAccessToken accessToken = VKAccessToken.currentToken();
                if (accessToken != null && accessToken.accessToken != null) {
                	token = accessToken.accessToken;
                }
                // users.get returns an array; its first element is the signed-in user.
                JSONObject responseObject = vkResponse.json.getJSONArray("response").getJSONObject(0);
                String id = responseObject.getString("id");
                String name = responseObject.getString("first_name") + " " +responseObject.getString("last_name");
                String photoURL = responseObject.getString("photo_big");
                // Falls back through photo sizes while the value is empty; a missing key makes
                // getString throw, which reaches the catch below.
                if (photoURL.isEmpty()) photoURL = responseObject.getString("photo_max");
                if (photoURL.isEmpty()) photoURL = responseObject.getString("photo_medium");
                if (photoURL.isEmpty()) photoURL = responseObject.getString("photo");
                if (photoURL.isEmpty()) photoURL = responseObject.getString("photo_max_orig");
                
                mDictinaryData.put("token", token);
				mDictinaryData.put("id", id);
				mDictinaryData.put("name", name);
				// This entry holds the display name, not an email address.
				mDictinaryData.put("email", name);
				mDictinaryData.put("photoURL", photoURL);
				
				// Set before reporting so that a later login() call replies immediately.
				mIsLoginSuccess = true;
				
                sendLoginSuccess();
        	} catch(Throwable e) {
        		if (Utile.isDebug()) {
    				Utile.LogError("ShareVKmLoginRequestListener, onComplete, error: " + e.toString());
    			}
        		
        		sendLoginFailed(e.toString());
        		// Runs after the failure report and drops the token and cached data, so the next
        		// login() opens the login screen again.
        		logout();
        	}
        }
        
        @Override
        public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        	
        }
        @Override
        public void onError(VKError error) {
        	if (Utile.isDebug()) {
				Utile.LogError("ShareVKmLoginRequestListener, onError, error: " + error.toString());
			}
        	
        	sendLoginFailed(error.toString());
        }
        
        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        	if (Utile.isDebug()) {
				Utile.LogError("ShareVKmLoginRequestListener, attemptFailed, error: " + request.toString());
			}
        }
    };
    
    /**
     * Replaced by a new builder on each Share call.
     */
    private VKShareDialogBuilder mVKShareDialogBuilder = null;
    private final VKShareDialogBuilder.VKShareDialogListener mShareDialogListener = new VKShareDialogBuilder.VKShareDialogListener() {
        @Override
        public void onVkShareComplete(int postId) {
        	VKShareSuccess();
        }
 
        @Override
        public void onVkShareCancel() {
        	VKShareCanceled();
        }
 
        @Override
        public void onVkShareError(VKError error) {
        	VKShareFailed(error.toString());
        }
    };
    
    private final VKRequest.VKRequestListener mFriendRequestListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse vkResponse) {
        	try {
        		// A missing or non-object "response" throws and is reported to Unity as a
        		// friend-list failure.
        		JSONObject responseObject = vkResponse.json.getJSONObject("response");
				VKGetFriendListSuccess(responseObject);
			} catch (Throwable e) {
				VKGetFriendListFailed(e.toString());
			}
        }
        
        @Override
        public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        	
        }
        @Override
        public void onError(VKError error) {
        	VKGetFriendListFailed(error.toString());
        }
        
        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    };
    
    private final VKRequest.VKRequestListener mSendMessageListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse vkResponse) {
        	// The response body is not read; success is reported by echoing the request
        	// parameters.
        	onSendMessageSuccess();
        }
        
        @Override
        public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        	
        }
        @Override
        public void onError(VKError error) {
        	onSendMessageFailed(error.toString());
        }
        
        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    };
	
	/**
	 * Exposes the messages.send request with arbitrary parameters.
	 */
	private class VKApiMessagesExtension extends VKApiMessages {
	    /**
	     * prepareRequest builds the send method of the messages group this class extends, with the
	     * given parameters.
	     */
	    public VKRequest send(VKParameters parameters) {
	        return prepareRequest("send", parameters);
	    }
	}
	
	public void onPause() {
		// From now on, login results are stored in mPendingAction instead of being sent.
		mIsGamePaused = true;
    }

	/**
	 * Delivers at most one pending login result: sendLoginSuccess resets mPendingAction to 0, so
	 * the failure check below then finds nothing.
	 */
	public void onResume() {
		try {
			mIsGamePaused = false;
			
			if (PENDING_ACTION_LOGIN_SUCCESS == mPendingAction) {
				sendLoginSuccess();
				mPendingAction = 0;
			}
			
			if (PENDING_ACTION_LOGIN_FAILED == mPendingAction) {
				sendLoginFailed("onResume");
				mPendingAction = 0;
			}
		} catch (Throwable e) {
			
		}
    }
}
