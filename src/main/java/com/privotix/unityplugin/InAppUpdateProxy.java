package com.privotix.unityplugin;

import android.content.Intent;

/**
 * Takes the result of the in-app update screen. Nothing in this build starts an update flow, so a
 * result is only logged.
 */
public class InAppUpdateProxy {

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Utile.isDebug()) {
            Utile.LogDebug("InAppUpdateProxy", "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        }
    }
}
