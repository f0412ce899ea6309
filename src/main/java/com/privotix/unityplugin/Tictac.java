/*
 * Drives a MagicScreenCapturer for Unity. TictacInit builds a recorder that writes one video file,
 * and the start, capture, finish, cancel and permission calls act on it only while it exists. One
 * shared instance from getInstance holds the recorder, and results go to the Unity object
 * "GameEntry" as RecordScreenListener_* messages. When a recording finishes or fails, the listener
 * clears the recorder through Reset, so each new recording needs another TictacInit.
 * TictacDownLoad uses the capturer's static download method and does not need a recorder.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import cn.uc.librendr.lib.screencap.MagicScreenCapturer;
import cn.uc.librendr.lib.screencap.RecordScreenListener;
import cn.uc.librendr.lib.screencap.VideoQuality;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Tictac {
	private static final String TAG = "Tictac";
	/**
	 * Gates every debug log in this class.
	 */
	private static boolean mDebug = false;
	/**
	 * Null before TictacInit, after a failed build and after Reset; every control method checks it
	 * before use.
	 */
	private MagicScreenCapturer mMagicScreenCapturer = null;
	private static Tictac mInstance = null;

	public static Tictac getInstance() {
		if (mInstance == null) {
			mInstance = new Tictac();
		}

		return mInstance;
	}

	public void SetDebug(boolean on) {
		mDebug = on;
	}

	public void Reset() {
		mMagicScreenCapturer = null;
	}

	/**
	 * Returns the absolute path of the output file. For example, savePath "/data/rec" with
	 * saveFileName "a.mp4" gives "/data/rec/a.mp4". If an exception occurs before that path is
	 * built, savePath itself is returned. The picture and resource URL arguments are passed to the
	 * capturer unchanged.
	 */
	public String TictacInit(final Activity unityActivity, String savePath, String saveFileName, boolean audio, String picture1, String picture2, String picture3, String picture4, String picture5, String resourceUrl) {
		String fullFilePath = savePath;

		if (mDebug) {
			Utile.LogDebug(TAG, "TictacInit, savePath: "+savePath+", fileName: "+saveFileName);
		}

		// 先清空上一個實例
		mMagicScreenCapturer = null;

		try {
			// 檢查資料夾是否存在，否則自動建立
			File dir = new File(savePath);
			if (!dir.exists()) {
				dir.mkdir();
			}

			// 檔案路徑
			File file = new File(dir, saveFileName);

			// 傳回路徑
			fullFilePath = file.getAbsolutePath();

			// Messages always go to the fixed Unity object "GameEntry". onFinish and onError also
			// drop the recorder, so the control methods cannot act on a finished or failed one.
			class MyRecordScreenListener implements RecordScreenListener {

				// 影片錄製完成
				@Override
				public void onFinish(String filePath) {
					UnityPlayer.UnitySendMessage("GameEntry", "RecordScreenListener_onFinish", filePath);
					Tictac.getInstance().Reset();
				}

				// 發生錯誤
				@Override
				public void onError(String msg) {
					UnityPlayer.UnitySendMessage("GameEntry", "RecordScreenListener_onError", msg);
					Tictac.getInstance().Reset();
				}

				// 初始化完成
				@Override
				public void onInit() {
					UnityPlayer.UnitySendMessage("GameEntry", "RecordScreenListener_onInit", "1");
				}

				// 未使用
				@Override
				public void onProgressUpdate(long timeMillis) {}
			}

			// If any builder step throws, the field stays null and the error is only logged in
			// debug mode. Later Start, Capture, Finish and Cancel calls then do nothing.
			mMagicScreenCapturer = new MagicScreenCapturer.Builder()
											.forRecording(unityActivity, fullFilePath) // 儲存路徑
											.recordAudio(audio) // 是否錄音
											.videoQuality(VideoQuality.HIGHEST) // 錄影品質
											.clipDurationSecs(15) // 錄影時間（秒）
											.recordScreenListener(new MyRecordScreenListener())
											.overlays(picture1, picture2, picture3, picture4, picture5)
											.build();

			mMagicScreenCapturer.setResourceUrl(resourceUrl);

		} catch (Throwable t) {
			if (mDebug) {
				Utile.LogDebug(TAG, "TictacInit, Throwable: "+t.toString());
			}
		}

		return fullFilePath;
	}

	/**
	 * Works without TictacInit, because it calls a static method of the capturer rather than the
	 * built recorder.
	 */
	public void TictacDownLoad(final Activity unityActivity, String resourceUrl) {
		if (mDebug) {
			Utile.LogDebug(TAG, "TictacDownLoad, resourceUrl: "+resourceUrl);
		}

		MagicScreenCapturer.downloadSDKResourceAsync(unityActivity, resourceUrl);
	}

	// 開始錄影
	public void TictacStart(final Activity unityActivity) {
		if (mDebug) {
			Utile.LogDebug(TAG, "TictacStart");
		}

		if (mMagicScreenCapturer != null) {
			mMagicScreenCapturer.start();
		}
	}

	// 擷取片段
	public void TictacCapture(final Activity unityActivity, int delaySecs) {
		if (mDebug) {
			Utile.LogDebug(TAG, "TictacCapture, delaySecs: "+delaySecs);
		}

		// delaySecs goes to captureClip unchanged; nothing happens without a recorder.
		if (mMagicScreenCapturer != null) {
			mMagicScreenCapturer.captureClip(delaySecs);
		}
	}

	// 結束錄影
	public void TictacFinish(final Activity unityActivity) {
		if (mDebug) {
			Utile.LogDebug(TAG, "TictacFinish");
		}

		if (mMagicScreenCapturer != null) {
			mMagicScreenCapturer.finish();
		}
	}

	// 取消錄影
	public void TictacCancel(final Activity unityActivity) {
		if (mDebug) {
			Utile.LogDebug(TAG, "TictacCancel");
		}

		if (mMagicScreenCapturer != null) {
			mMagicScreenCapturer.cancel();
		}
	}

	// 預先請求錄影權限
	public void TictacPreRequestScreenCapturingPermission(final Activity unityActivity) {
		if (mDebug) {
			Utile.LogDebug(TAG, "TictacPreRequestScreenCapturingPermission");
		}

		// Requires a recorder from TictacInit. Without one, no request is made and Unity gets no
		// reply.
		if (mMagicScreenCapturer != null) {
			MagicScreenCapturer.RequestPermissionListener listener = new MagicScreenCapturer.RequestPermissionListener() {

				@Override
				public void onPermissionGranted() {
					UnityPlayer.UnitySendMessage("GameEntry", "RecordScreenListener_onPermissionGranted", "1");
				}

				@Override
				public void onPermissionDenied() {
					UnityPlayer.UnitySendMessage("GameEntry", "RecordScreenListener_onPermissionDenied", "1");
				}

				@Override
				public void onError(String msg) {
					// Sends fixed text instead of msg. Unlike the recording listener's onError, it
					// does not call Reset, so the recorder is kept.
					UnityPlayer.UnitySendMessage("GameEntry", "RecordScreenListener_onError", "Permission error");
				}
			};
			mMagicScreenCapturer.preRequestScreenCapturingPermission(listener);
		}

	}
}
