/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook sign-in). The sign-in screen is Facebook's:
 * it is asked for with an Intent, and its answer comes back through onActivityResult as an Intent
 * with "access_token" and "expires_in" (seconds), or "error_message"; anything else is
 * a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;

/**
 * Starts sign-in with an Intent and, through the CallbackManager under REQUEST_CODE, turns the
 * answer into the current AccessToken and one callback, unlike the SDK, which opens its own login
 * activity.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private static LoginManager sInstance;
    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String appId = FacebookSdk.getApplicationId();
        if (appId == null || appId.isEmpty()) {
            throw new FacebookException("The application id is not set");
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Clears only the token, where the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void onLoginResult(int resultCode, Intent data) {
        if (mCallback == null) {
            return;
        }
        String error = data == null ? null : data.getStringExtra("error_message");
        String token = data == null ? null : data.getStringExtra("access_token");
        if (error != null) {
            mCallback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK) {
            mCallback.onCancel();
        } else if (token == null || token.isEmpty()) {
            mCallback.onError(new FacebookException("The sign-in result holds no access token"));
        } else {
            long expiresIn = data.getLongExtra("expires_in", 0);
            long expiresAt = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : Long.MAX_VALUE;
            AccessToken accessToken = new AccessToken(token, expiresAt);
            AccessToken.setCurrentAccessToken(accessToken);
            mCallback.onSuccess(new LoginResult());
        }
    }
}
