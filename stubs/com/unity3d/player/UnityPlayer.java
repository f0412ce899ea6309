/*
 * Stand-in for the Unity engine's UnityPlayer (the host program, not rebuilt here).
 * It keeps the running game activity and records every message sent to the game's scripts,
 * in order, so that an example or a test can read what reached Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** The running game activity, set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    /** Every message sent to Unity, as "object.method(message)", oldest first. */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        Log.i("UnityPlayer", "UnitySendMessage " + line);
        synchronized (messages) {
            messages.add(line);
        }
    }
}
