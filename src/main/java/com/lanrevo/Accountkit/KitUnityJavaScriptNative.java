package com.lanrevo.Accountkit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("HandlerLeak")
public class
		KitUnityJavaScriptNative {

	@SuppressWarnings("unused")
	private KitWebDialog m_kKitWebDialog = null;
	/**
	 * Set by the first OnClose and never reset, so a later close request, including the one
	 * OnPageResult makes, sends no second OnClose message.
	 */
	private boolean m_bIsClosing = false;

	public KitUnityJavaScriptNative(KitWebDialog kitWebDialog) {

		m_kKitWebDialog = kitWebDialog;
	}

	/**
	 * Synchronized together with m_bIsClosing so two close calls at once give one close; releasing
	 * and dismissing are posted to the main looper because JavaScript bridge calls arrive on a
	 * background thread.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@JavascriptInterface
	public synchronized void OnClose() {

		if (m_kKitWebDialog != null && !m_bIsClosing) {

			m_bIsClosing = true;

			UnityPlayer.UnitySendMessage(m_kKitWebDialog.GetGameObjectName(),
										"OnReceivedMessage",
										"UnityNative://OnClose");

			Handler dealPopDialogHandler = new Handler(Looper.getMainLooper());
			dealPopDialogHandler.post(new Runnable() {

				public void run() {

					if (m_kKitWebDialog == null) return;

					m_kKitWebDialog.ReleaseResources();
					m_kKitWebDialog.dismiss();
					m_kKitWebDialog = null;
				}
			});
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@JavascriptInterface
	public void OpenWeb(final String strURL) {

		if (m_kKitWebDialog != null) {

			Uri uri = Uri.parse(strURL);
			// ACTION_VIEW hands the URL to whatever app the system picks for it, outside the
			// dialog.
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			m_kKitWebDialog.getContext().startActivity(it);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@JavascriptInterface
	public String GetNativeLanguage() {

		if (m_kKitWebDialog != null) {

			return m_kKitWebDialog.GetNativeLanguage();
		}

		// After the dialog is closed the page gets an empty string.
		return "";
	}

	public void SendErrorMessageToUnity(final String strErrorMessage) {

		UnityPlayer.UnitySendMessage(m_kKitWebDialog.GetGameObjectName(),
									"OnReceivedError",
									strErrorMessage);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@JavascriptInterface
	public void OnPageResult(String pagename, String jsonResult) {

		if (m_kKitWebDialog != null) {

			try {

				JSONTokener jsonParser = new JSONTokener(jsonResult);
				// Input that is not a JSON object makes the parse or cast throw; the catch then
				// logs and forwards the text to OnReceivedError, and the dialog stays open.
				JSONObject kJsonObject = (JSONObject) jsonParser.nextValue();

				String sPageName = "";
				if(kJsonObject.has("pagename") == true) {

					sPageName = kJsonObject.getString("pagename");
				}

				String sResultCode = "";

				if(kJsonObject.has("resultcode") == true) {

					sResultCode = kJsonObject.getString("resultcode");
				}

				String sUserId = "";
				if(kJsonObject.has("userid") == true) {

					sUserId = kJsonObject.getString("userid");
				}

				String sUserSession = "";
				if(kJsonObject.has("usersession") == true) {

					sUserSession = kJsonObject.getString("usersession");
				}

				String sUserName = "";
				if(kJsonObject.has("username") == true) {

					sUserName = kJsonObject.getString("username");
				}

				String param =
						"UnityNative://OnPageResult?pagename=" + sPageName +
								"&resultcode=" + sResultCode +
								"&userid=" + sUserId +
								"&usersession=" + sUserSession +
								"&username=" + sUserName;

				UnityPlayer.UnitySendMessage(m_kKitWebDialog.GetGameObjectName(),
												"OnReceivedMessage",
												param);

				Log.d(EntryPoint.TAG, param);

				OnClose();
			} catch (Throwable t) {

				Log.e(EntryPoint.TAG, t.toString());

				SendErrorMessageToUnity(t.toString());
			}
		}
	}
}
