/*
 * Bridges NetworkStateReceiver to Unity: each network change sends an empty message to the game
 * object and method given at construction. The getters expose those names to callers.
 */
package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;

public class NetworkStateChangedCallback implements NetworkStateReceiver.IStateChangedCallback {

    private static final String TAG = "NetworkStateChangedCallback";

    private String mGameObjectName = "";
    private String mMethodName = "";

    public NetworkStateChangedCallback(String gameObjectName, String methodName) {
        this.mGameObjectName = gameObjectName;
        this.mMethodName = methodName;
    }

    public String GetGameObjectName() {
        return this.mGameObjectName;
    }

    public String GetMethodName() {
        return this.mMethodName;
    }

    @Override
    public void OnNotify() {
        // Nothing is sent when either name is null or empty; for example, object "Net" with method
        // "" stays silent.
        if ((this.mGameObjectName == null) || (this.mGameObjectName.isEmpty() == true)
            || (this.mMethodName == null) || (this.mMethodName.isEmpty() == true))
        {
            return;
        }

        if (Utile.isDebug()) {
            Utile.LogWarn(TAG, "OnNotify"
                + ", gameObjectName: " + this.mGameObjectName
                + ", methodName: " + this.mMethodName
            );
        }

        // The payload carries no state. The current flags are available from
        // NetworkStateReceiver's isWIFIConnected, isMobileConnected and isVPNConnected.
        UnityPlayer.UnitySendMessage(this.mGameObjectName, this.mMethodName, "");
    }

}
