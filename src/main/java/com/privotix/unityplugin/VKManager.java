package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/**
 * Static bridge called from Unity to the VK helper ShareVK. One helper exists per process, built by
 * the first Init; every other call logs and returns while Init has not run. Results go back
 * through UnitySendMessage to the object named in SetCallback.
 */
public class VKManager {
    private static final String TAG = "VKManager";

    private static ShareVK staticVK = null;

    /**
     * Only the first call builds the helper; later calls are logged and ignored.
     */
    public static void Init(Activity activity) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "Init");
            }

            if (staticVK == null) {
                staticVK = new ShareVK(activity);
            } else if (Utile.isDebug()) {
                Utile.LogError(TAG, "Init, error: Twice");
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Init, error: " + e.toString());
            }
        }
    }

    public static void SetCallback(String gameObjectName) {
        if (staticVK == null) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "SetCallback, error: staticVK is null");
            }
            return;
        }
        staticVK.setGameObjectName(gameObjectName);
    }

    /**
     * appId must be numeric for VK's login to be usable.
     */
    public static void ConfigDeveloperInfo(String appId, String appSecret, String apiVer) {
        try {
            if (staticVK == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "ConfigDeveloperInfo, error: staticVK is null");
                }
                return;
            }
            staticVK.configDeveloperInfo(appId, appSecret, apiVer);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "ConfigDeveloperInfo, error: " + e.toString());
            }
        }
    }

    public static void Login() {
        try {
            if (staticVK == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "Login, error: staticVK is null");
                }
                return;
            }
            staticVK.login();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Login, error: " + e.toString());
            }
        }
    }

    public static void Logout() {
        if (staticVK == null) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Logout, error: staticVK is null");
            }
            return;
        }
        staticVK.logout();
    }

    /**
     * Keys token, id, name, email and photoURL after a login; "" otherwise.
     */
    public static String GetValue(String key) {
        if (staticVK == null) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetValue, error: staticVK is null");
            }
            return "";
        }
        return staticVK.getValue(key);
    }

    /**
     * Keys description, title, link and url (local image path).
     */
    public static void Share(HashMap<String, String> shareParams) {
        try {
            if (staticVK == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "Share, error: staticVK is null");
                }
                return;
            }
            staticVK.Share(shareParams);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Share, error: " + e.toString());
            }
        }
    }

    public static void GetFriendList() {
        if (staticVK == null) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetFriendList, error: staticVK is null");
            }
            return;
        }
        staticVK.VKGetFriendList();
    }

    /**
     * The parameters of messages.send; Unity gets them back with result and msg added.
     */
    public static void SendMessage(HashMap<String, Object> messageParams) {
        try {
            if (staticVK == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "SendMessage, error: staticVK is null");
                }
                return;
            }
            staticVK.SendMessage(messageParams);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "SendMessage, error: " + e.toString());
            }
        }
    }

    /**
     * While paused, login results wait for OnResume.
     */
    public static void OnPause() {
        if (staticVK != null) {
            staticVK.onPause();
        }
    }

    public static void OnResume() {
        if (staticVK != null) {
            staticVK.onResume();
        }
    }

    /**
     * True when the result was VK's login result; false before Init.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        }

        if (staticVK == null) {
            return false;
        }
        return staticVK.onActivityResult(requestCode, resultCode, data);
    }
}
