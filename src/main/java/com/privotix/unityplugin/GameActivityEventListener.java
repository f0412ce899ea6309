package com.privotix.unityplugin;

import android.content.Intent;

/** Receives the game activity's results, as the activity hands them on. */
public interface GameActivityEventListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
