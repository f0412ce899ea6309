/*
 * Lets Unity code open a web dialog on the current Unity activity: ShowAccountKit first checks
 * that an activity exists and that the INTERNET permission is granted, then builds and shows a
 * KitWebDialog with the given parameters.
 */
package com.lanrevo.Accountkit;

import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class EntryPoint {

	public static String TAG = "LanrevoKit";
	private static String INTERNET_PERMISSION = "android.permission.INTERNET";

	/**
	 * Returns false and logs a warning when no Unity activity is set yet or the package lacks the
	 * INTERNET permission; ShowAccountKit stops on false.
	 */
	private static boolean CheckPrerequest() {

		if (UnityPlayer.currentActivity == null) {

			Log.w(TAG, "need call InitAccountKit first");
			return false;
		}

		boolean grantedInternetPermission = ((UnityPlayer.currentActivity
				.getPackageManager()
				.checkPermission(INTERNET_PERMISSION,
						UnityPlayer.currentActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED));

		if (!grantedInternetPermission) {

            Log.w(TAG, "need add " + INTERNET_PERMISSION + " to manifest.xml");
            return false;
        }

		return true;
	}

	@SuppressWarnings("deprecation")
	public static void ShowAccountKit(final String gameObjectName,
											final String sURL,
											final String sParam,
											final String sLang,
											final String sPlayerID,
											final String sPlayerDeviceID) {


		if (!CheckPrerequest()) return;


		// Dialogs must be created and shown on the main thread, so the work is posted to the
		// activity's UI thread whatever thread called this.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				new KitWebDialog(gameObjectName, UnityPlayer.currentActivity, sURL, sParam, sLang, sPlayerID, sPlayerDeviceID).show();
			}
		});
	}
}
