package com.privotix.unityplugin;

import android.content.Intent;

/**
 * The YouTube side of live streaming. This build has no way to start a YouTube stream, so none
 * is ever running and no activity result is its own: the game activity and FacebookManager only
 * ask about it.
 */
public class YouTubeStreamManager {
	public static boolean IsStreaming() {
		return false;
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
