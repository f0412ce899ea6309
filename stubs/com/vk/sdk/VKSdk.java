/*
 * Stand-in for the VK SDK's VKSdk (VK sign-in, not rebuilt here). login asks for VK's login screen
 * with startActivityForResult; whatever comes back through onActivityResult decides the result:
 * RESULT_OK with an "access_token" extra (and "user_id", "expires_in" in seconds) becomes the
 * current token, anything else an error (VKError.VK_CANCELED when canceled).
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.List;

public class VKSdk {

    /** Request code of the login screen's activity result. */
    public static final int VK_SDK_REQUEST_CODE = 0x5D4B;
    /** Action of the login screen's Intent; extras "client_id", "scope" and "v". */
    public static final String ACTION_LOGIN = "com.vk.sdk.action.LOGIN";

    static final List<VKAccessTokenTracker> sTrackers = new ArrayList<VKAccessTokenTracker>();
    private static int sAppId = 0;
    private static String sApiVersion;

    public static void customInitialize(Context context, int appId, String apiVersion) {
        if (appId <= 0) {
            throw new IllegalArgumentException("VK app id must be positive: " + appId);
        }
        sAppId = appId;
        sApiVersion = apiVersion;
    }

    /** Without an app id of the caller's there is nothing to initialize with. */
    public static void initialize(Context context) {
        throw new IllegalStateException("VKSdk.initialize: no VK app id given");
    }

    public static void login(Activity activity, String... scope) {
        if (sAppId == 0) {
            throw new IllegalStateException("VKSdk.login: VKSdk is not initialized");
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("client_id", sAppId);
        intent.putExtra("scope", scope);
        intent.putExtra("v", sApiVersion);
        activity.startActivityForResult(intent, VK_SDK_REQUEST_CODE);
    }

    public static void logout() {
        setCurrentToken(null);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }
        String accessToken = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && accessToken != null) {
            VKAccessToken token = new VKAccessToken();
            token.accessToken = accessToken;
            token.userId = data.getStringExtra("user_id");
            token.expiresIn = data.getIntExtra("expires_in", 0);
            setCurrentToken(token);
            callback.onResult(token);
        } else if (resultCode == Activity.RESULT_OK) {
            String message = data == null ? null : data.getStringExtra("error");
            callback.onError(new VKError(VKError.VK_API_ERROR, message == null ? "no access_token" : message));
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED, "login canceled"));
        }
        return true;
    }

    private static void setCurrentToken(VKAccessToken token) {
        VKAccessToken old = VKAccessToken.sCurrent;
        VKAccessToken.sCurrent = token;
        if (old != token) {
            for (VKAccessTokenTracker tracker : new ArrayList<VKAccessTokenTracker>(sTrackers)) {
                tracker.onVKAccessTokenChanged(old, token);
            }
        }
    }
}
