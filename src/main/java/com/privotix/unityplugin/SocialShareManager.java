/*
 * Static entry points that Unity calls to share text, images or video through one SocialShare
 * object, and to report activity results back to a named Unity GameObject. Calls must come in
 * order: Init stores the context, then Setup builds the SocialShare from it. Every share method
 * returns without effect until Setup has succeeded. SetCallback names the object that receives
 * OnShareResult, and SetDebug switches logging here and in SocialShare together.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SocialShareManager {

    private static final String TAG = "SocialShareManager";
    private static boolean mDebug = false;
    private static Context mContext = null;
    private static SocialShare mSocialShare = null;
    private static String mGameObjectName = "";

    public static void SetDebug(boolean on) {
        mDebug = on;
        SocialShare.SetDebug(on);
    }

    public static void SetCallback(String name) {
        mGameObjectName = name;
    }

    // 設定 Activity
    public static void Init(final Context context) {
        // The context must be an Activity, because SocialShare casts it to one before starting the
        // chooser.
        mContext = context;
    }

    // 初始化物件
    public static void Setup() {
        if (mContext == null) {
            if (mDebug) {
                Log.e(TAG, "Setup, context is null");
            }
            return;
        }

        // Once set, the SocialShare is never rebuilt, so a later Init with another context does
        // not change which context sharing uses.
        if (mSocialShare == null) {
            mSocialShare = SocialShare.getInstance(mContext);
        }
    }

    // 分享文字
    public static void ShareText(String title, String subject, String content) {
        if (mSocialShare == null) {
            if (mDebug) {
                Log.e(TAG, "shareText, mSocialShare is null");
            }
            return;
        }

        mSocialShare.shareText(title, subject, content);
    }

    // 分享單一圖片
    public static void ShareSingleImage(String title, String subject, String content, String imagePath) {
        if (mSocialShare == null) {
            if (mDebug) {
                Log.e(TAG, "ShareSingleImage, mSocialShare is null");
            }
            return;
        }

        mSocialShare.shareSingleImage(title, subject, content, imagePath);
    }

    // 分享多張圖片
    public static void ShareMultipleImage(String title, String subject, String content, Map<String, Object> dictParams) {
        if (mSocialShare == null) {
            if (mDebug) {
                Log.e(TAG, "shareMultipleImage, mSocialShare is null");
            }
            return;
        }

        // Unity passes the paths as one semicolon-separated string under "ImagePaths". For
        // example, "a.png;;b.png" yields [a.png, b.png], because empty pieces are skipped.
        List<String> imagePaths = null;
        try {
            if (dictParams != null && dictParams.get("ImagePaths") != null) {
                // A non-string value throws here and is caught below. That leaves imagePaths null,
                // so the share goes ahead as plain text.
                String saveList = (String) dictParams.get("ImagePaths");
                String[] list = null;

                if (saveList != null && !saveList.isEmpty()) {
                    list = saveList.split(";");
                    if (list != null){
                        imagePaths = new ArrayList<String>();
                        String filePath = null;
                        for (int i = 0; i < list.length; i++) {
                            filePath = list[i];
                            if (filePath != null && !filePath.isEmpty()) {
                                imagePaths.add(filePath);
                            }
                        }
                    }

                }
            }
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "shareMultipleImage, error: " + t.toString());
            }
        }

        // This call runs even after a parsing error; a null list makes SocialShare send text only.
        mSocialShare.shareMultipleImage(title, subject, content, imagePaths);
    }

    // 分享單一影片
    public static void ShareVideo(String title, String subject, String content, String videoPath) {
        if (mSocialShare == null) {
            if (mDebug) {
                Log.e(TAG, "ShareVideo, mSocialShare is null");
            }
            return;
        }

        mSocialShare.shareVideo(title, subject, content, videoPath);
    }

	/**
	 * Results are not filtered by request code. Any result routed here reaches Unity as
	 * OnShareResult, so the receiver must check requestCode.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mDebug) {
			Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
		}
		
		if (mSocialShare != null) {
			mSocialShare.onActivityResult(requestCode, resultCode, data);
		}

		if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
			// The map becomes a JSON object with the keys requestCode, resultCode and data. For
			// example, requestCode 37, resultCode 0 and no data give
			// {"requestCode":37,"resultCode":0,"data":""}, with the keys in any order.
			Map m = new HashMap();
			m.put("requestCode", requestCode);
			m.put("resultCode", resultCode);

			if (data != null) {
				m.put("data", data.toString());
			} else {
				m.put("data", "");
			}

			// If building the JSON fails, msg stays empty and is still sent to Unity.
			String msg = "";
			try {
				JSONObject jo = new JSONObject(m);
				msg = jo.toString();
			} catch (Throwable t) {
				if (mDebug) {
					Log.e(TAG, "onActivityResult, error: " + t.toString());
				}
			}

			if (mDebug) {
				Log.w(TAG, "onActivityResult, msg: " + msg);
			}

			UnityPlayer.UnitySendMessage(mGameObjectName, "OnShareResult", msg);
		}
	}

}
