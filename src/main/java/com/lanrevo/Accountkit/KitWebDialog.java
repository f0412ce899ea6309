/*
 * Shows a transparent, full-screen dialog holding a WebView that loads m_sURL, hands the page its
 * parameters once through LoadPage, and reports failures through KitUnityJavaScriptNative, which
 * it then closes before destroying the WebView. The constructor runs in a fixed order: it checks
 * for an emulator, then InitWebDialog sets up the window, attaches a keyboard-watching layout
 * listener and shows the dialog, and then createWebview adds the WebView as a second content
 * layer. The layout listener and the DelayHideKeybarod runnables share m_bIsLoadURL,
 * m_bIsKeybarodHide and m_iCurrentKeybaordIndex, so that the page gets KeyboardNotify(false,0)
 * only after the keyboard settles closed. Links that leave the home host and port are sent to
 * other apps with ACTION_VIEW.
 */
package com.lanrevo.Accountkit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class KitWebDialog extends Dialog {
	/**
	 * Bridge exposed to page scripts as "UnityNative". It stays null until the end of
	 * createWebview, so every error path checks it before reporting.
	 */
	private KitUnityJavaScriptNative m_kKitUnityJavaScriptNative;
	/**
	 * When true on KitKat and later, HideSystemUI uses immersive flags and displaySize returns the
	 * real display size.
	 */
	private boolean m_bImmersiveMode = true;

	/**
	 * Invisible full-size layer used only to measure the visible window frame for keyboard
	 * detection.
	 */
	private FrameLayout m_kContent = null;
	/**
	 * Insets subtracted by updateContentSize. Nothing here reassigns them, so the window covers
	 * the whole screen.
	 */
	private int m_iTop = 0;
	private int m_iLeft = 0;
	private int m_iBottom = 0;
	private int m_iRight = 0;

	/**
	 * Null after ReleaseResources. Callbacks and runnables that run later must expect this.
	 */
	private WebView m_kWebView = null;
	private FrameLayout m_kFrameLayout = null;

	/**
	 * Last keyboard height, measured as displaySize().y minus the visible frame height.
	 */
	private int m_iCurrentKeyboardHeight = 0;

	private String m_sGameObjectName = "";
	private String m_sURL = "";
	private String m_sParams = "";
	private String m_sLang = "";
	private String m_sPlayerID = "";
	private String m_sPlayerDeviceID = "";
	/**
	 * False until the first onPageFinished. It lets LoadPage run only once and blocks keyboard
	 * notifications before the page is ready.
	 */
	private boolean m_bIsLoadURL = false;

	/**
	 * When true, LoadPage gets a trailing true argument and delayed hide notifications are
	 * suppressed.
	 */
	private boolean m_bIsEnumlator = false;

	// for keybarod hiding
	private String m_sHideKeyboardCommand = "javascript:KeyboardNotify(false,0)";
	/**
	 * Latest keyboard state seen by the layout listener.
	 */
	private boolean m_bIsKeybarodHide = true;
	/**
	 * Incremented on every keyboard show/hide transition. A pending DelayHideKeybarod only fires
	 * if this value has not moved since it was scheduled.
	 */
	private int m_iCurrentKeybaordIndex = 0;

	/**
	 * Constructing the dialog also shows it, because InitWebDialog calls show() before
	 * createWebview adds and loads the WebView.
	 */
	public KitWebDialog(String sGameObjectName, Context context, String sURL, String sParams, String sLang , String sPlayerID , String sPlayerDeviceID)
	{
		super(context, android.R.style.Theme_Holo_NoActionBar);

		m_sGameObjectName = sGameObjectName;
		m_sURL = sURL;
		m_sParams = sParams;
		m_sLang = sLang;
		m_sPlayerID = sPlayerID;
		m_sPlayerDeviceID = sPlayerDeviceID;

		// Must be set before createWebview, because onPageFinished and DelayHideKeybarod read it.
		m_bIsEnumlator = CheckQEmuDriverFile();

		InitWebDialog();

		createWebview();
	}

	public String GetNativeLanguage(){
		return m_sLang;
	}

	/**
	 * The null check makes repeated calls harmless. Afterwards m_kWebView is null.
	 */
	public void ReleaseResources(){
		if (m_kWebView != null){
			m_kWebView.removeAllViews();
			m_kWebView.destroy();
			m_kWebView = null;
		}
	}

	public String GetGameObjectName() {
		return m_sGameObjectName;
	}

	// fullscreen may not used to luanch a dialog in older android. conceal them
	// is doable.
	@SuppressLint("NewApi")
	public void HideSystemUI() {
		// Below Jelly Bean nothing happens here; InitWebDialog relies on FLAG_FULLSCREEN instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			View decorView = getWindow().getDecorView();
			// Applies IMMERSIVE first. The listener below swaps in IMMERSIVE_STICKY on the next
			// visibility change.
			decorView.setSystemUiVisibility(((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && m_bImmersiveMode) ? (
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE
			) : View.SYSTEM_UI_FLAG_FULLSCREEN
			// hide status bar
			);
			final int finalUiOptions = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && m_bImmersiveMode) ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			: View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView
			.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// The listener removes itself before reapplying flags, so its own
					// setSystemUiVisibility call cannot retrigger it. Each HideSystemUI call
					// therefore reapplies flags at most once.
					decorView.setOnSystemUiVisibilityChangeListener(null);
					decorView.setSystemUiVisibility(finalUiOptions);
				}
			});

		}
	}

	protected void InitWebDialog() {
		Window window = getWindow();
		// Fully transparent background, so only the WebView content is visible.
		window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		// Touches outside the dialog window go to the windows behind it instead of being consumed.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// ADJUST_RESIZE shrinks the visible frame when the keyboard opens, which is what the
		// layout listener measures.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			HideSystemUI();
		}
		// FLAG_FULLSCREEN is set on every API level, including those that also use HideSystemUI.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		m_kContent = new FrameLayout(getContext());
		m_kContent.setVisibility(View.VISIBLE);
		addContentView(m_kContent, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		m_kContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				m_kContent.getWindowVisibleDisplayFrame(r);
				// The keyboard counts as shown when the visible frame and the container differ by
				// more than 128 pixels. Example: container 1080 and visible 700 gives 380, so
				// shown.
				boolean bIsShow = Math.abs(r.height() - m_kContent.getHeight()) > 128;

				// Example: screen height 1920 and visible frame 1200 gives 720. With no keyboard
				// and a full-height frame this is 0.
				int iCurrentKeyboardHeight = (displaySize().y - r.height());
				// The early return happens before m_iCurrentKeyboardHeight is stored, so the first
				// change after loading is still seen as a state change.
				if(m_bIsLoadURL == false)
				{
					// page not ready for keyboard notifications
					return;
				}

				// A height of 0 passes on every layout pass. The hide branch therefore schedules a
				// new delayed task each time, and only the latest can fire.
				if((m_iCurrentKeyboardHeight != iCurrentKeyboardHeight) || (iCurrentKeyboardHeight == 0))
				{
					// keyboard state changed
					if(bIsShow)
					{						
						m_bIsKeybarodHide = false;
						// Bumping the index here also invalidates any hide notification still
						// waiting.
						m_iCurrentKeybaordIndex ++;
					}
					else 
					{					
						m_bIsKeybarodHide = true;
						m_iCurrentKeybaordIndex ++;
						// notify the hide after a short delay
						new Handler().postDelayed(new DelayHideKeybarod(m_iCurrentKeybaordIndex), 200);
					}
					m_iCurrentKeyboardHeight = iCurrentKeyboardHeight;
				}

				// Runs on every layout pass while the keyboard is shown, to re-hide the system
				// bars that the keyboard brings back.
				if (bIsShow) {
					// keyboard popped up after user click input:
					// hide the navigation bar again.
					HideSystemUI();
				}
			}
		});

		// Sizes the window before it is shown.
		updateContentSize();

		show();

		// Called again after show(), now that the decor view is attached.
		HideSystemUI();
	}

	/**
	 * Captures the transition index at scheduling time, so a later show or hide makes this
	 * instance do nothing.
	 */
	class DelayHideKeybarod implements Runnable {
		private int m_iKeybaordIndex = 0;
		
		public DelayHideKeybarod(int iKeybaordIndex){
			m_iKeybaordIndex = iKeybaordIndex;
		}
		
		@Override
		public void run() {
			//check, multi wait open-close, only the last can hide keybarod
			if((m_iKeybaordIndex == m_iCurrentKeybaordIndex) && (m_bIsKeybarodHide) && (m_bIsEnumlator == false) && (m_kWebView != null))
			{
				// A javascript: URL runs KeyboardNotify inside the current page, not a navigation.
				m_kWebView.loadUrl(m_sHideKeyboardCommand);
				Log.d(EntryPoint.TAG , "Hide keyboard");
			}
		}
	};

	// get current screen size. in immersive mode use the real physical pixels.
	@SuppressLint("NewApi")
	Point displaySize() {
		// getRealSize includes the system bar area, which immersive mode hides; getSize excludes
		// it.
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && m_bImmersiveMode) {
			Point ret = new Point();
			display.getRealSize(ret);
			return ret;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point ret = new Point();
			display.getSize(ret);

			return ret;
		} else {
			// Deprecated getters for API levels below HONEYCOMB_MR2.
			return new Point(display.getWidth(), display.getHeight());
		}
	}

	public void updateContentSize() {
		Window window = getWindow();

		Point screenSize = displaySize();
		// Negative sizes clamp to 0. Example: width 1080 with left 100 and right 1000 gives -20,
		// which becomes 0, so only the log runs.
		int width = Math.max(0, screenSize.x - m_iLeft - m_iRight);

		int height = Math.max(0, screenSize.y - m_iTop - m_iBottom);

		if ((width != 0) && (height != 0)) {
			window.setLayout(width, height);

			WindowManager.LayoutParams params = window.getAttributes();
			// TOP|LEFT gravity makes params.x and params.y offsets from the top-left corner.
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.x = m_iLeft;
			params.y = m_iTop;
			window.setAttributes(params);
		}
		else {
			Log.d(EntryPoint.TAG,
					"The inset is lager then screen size. Webview will not show. Please check your insets setting.");
		}
	}

	@SuppressLint("NewApi")
	private void showDialog() {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && m_bImmersiveMode) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			show();
			getWindow().getDecorView().setSystemUiVisibility(
					getWindow().getDecorView().getSystemUiVisibility());
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		} 
		else {
			show();
		}
	}

	@SuppressLint("DefaultLocale")
	public static Boolean CheckQEmuDriverFile() {
        String BOARD = android.os.Build.BOARD;
        String BRAND = android.os.Build.BRAND;
        String DEVICE = android.os.Build.DEVICE;
        String HARDWARE = android.os.Build.HARDWARE;
        String MODEL = android.os.Build.MODEL;
        String PRODUCT = android.os.Build.PRODUCT;
        // A board name containing "droid4x" in any letter case counts as an emulator.
        if (Build.BOARD.toLowerCase().contains("droid4x")) {
        	return true;
        }
        // compareTo == 0 is an exact, case-sensitive match. Any single matching field returns
        // true.
        if ((BOARD.compareTo("unknown") == 0) || (BRAND.compareTo("generic") == 0)
        		|| (DEVICE.compareTo("generic") == 0) || (MODEL.compareTo("sdk") == 0)
        		|| (PRODUCT.compareTo("sdk") == 0) || (HARDWARE .compareTo("goldfish") == 0)) {
            //Detection code if it runs on the emulator (the second case references to the android emulator by Google)
    	    return true; }
            else { 
            	//Device detected is a real one and is not an emulator
    	    return false; }
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    void createWebview() {

    	m_kWebView = new WebView(getContext());
    	m_kWebView.setVisibility(View.VISIBLE);
    	m_kWebView.setFocusable(true);
    	m_kWebView.setFocusableInTouchMode(true);
    	
    	// accept third-party cookies
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Only Lollipop and later get this call; earlier versions keep the default cookie
			// policy.
			CookieManager.getInstance().setAcceptThirdPartyCookies(m_kWebView,true);
		}       

		m_kWebView.setWebChromeClient(new WebChromeClient());

		m_kWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Replaces the failed page with a blank one. The error description is then
				// reported, the bridge's OnClose runs and the WebView is destroyed.
				m_kWebView.loadUrl("about:blank");
				boolean canGoBack = m_kWebView.canGoBack();
				boolean canGoForward = m_kWebView.canGoForward();
				if (m_kKitUnityJavaScriptNative != null)
				{
					m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(description);
					m_kKitUnityJavaScriptNative.OnClose();
					ReleaseResources();
				}
			}


			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {

				// Both buttons call handler.cancel(), so the load is cancelled whichever is
				// pressed. If building or showing the alert throws, the dialog reports the error
				// and closes.
				try {
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					builder.setMessage("do u want to view the web?");
					builder.setPositiveButton("continue",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// a page with a broken certificate is never shown
									handler.cancel();
								}
							});
					builder.setNegativeButton("cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									handler.cancel();

								}
							});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
				catch(Throwable e) {
					if (m_kKitUnityJavaScriptNative != null)
					{
						m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(e.toString());
						m_kKitUnityJavaScriptNative.OnClose();
						ReleaseResources();
					}
				}
			}


			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {		
				boolean canGoBack = m_kWebView.canGoBack();
				boolean canGoForward = m_kWebView.canGoForward();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					boolean canGoBack = m_kWebView.canGoBack();
					boolean canGoForward = m_kWebView.canGoForward();

					// The page gets its parameters only on the first finished load; later
					// navigations skip this.
					if(m_bIsLoadURL == false)
					{
						// first load: hand the parameters to the page
						String sCommand = "";
						if(m_bIsEnumlator)
						{
							// JSONObject.quote turns each value into an escaped JavaScript string
							// literal, so quotes in the values cannot break the script. Example:
							// a"b becomes "a\"b".
							sCommand = "javascript:LoadPage(" + JSONObject.quote(m_sParams) + "," + JSONObject.quote(m_sLang) + "," + JSONObject.quote(m_sPlayerID) + "," + JSONObject.quote(m_sPlayerDeviceID) + ",true);";
						}
						else
						{
							sCommand = "javascript:LoadPage(" + JSONObject.quote(m_sParams) + "," + JSONObject.quote(m_sLang) + "," + JSONObject.quote(m_sPlayerID) + "," + JSONObject.quote(m_sPlayerDeviceID) + ");";
						}
						Log.d(EntryPoint.TAG, sCommand);
						view.loadUrl(sCommand);
					}
					// Set after the first finish, which also lets the layout listener begin
					// sending keyboard notifications.
					m_bIsLoadURL = true;
				}
				catch (Throwable e) {
					if (m_kKitUnityJavaScriptNative != null)
					{
						m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(e.toString());
						m_kKitUnityJavaScriptNative.OnClose();
						ReleaseResources();
					}
				}
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				boolean canGoBack = m_kWebView.canGoBack();
				boolean canGoForward = m_kWebView.canGoForward();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try{
					boolean canGoBack = m_kWebView.canGoBack();
					boolean canGoForward = m_kWebView.canGoForward();

					// only the kit's own site (host and port of m_sURL) stays in the dialog; other pages open outside
					Uri kUri = Uri.parse(url);
					Uri kHomeUri = Uri.parse(m_sURL);
					boolean bIsHomeSite = TextUtils.equals(kUri.getHost(), kHomeUri.getHost()) && (kUri.getPort() == kHomeUri.getPort());
					// javascript: URLs always stay in the WebView, whatever the host.
					if ((bIsHomeSite && (url.startsWith("http://") || url.startsWith("https://")
							|| url.startsWith("file://"))) || url.startsWith("javascript:"))
					{
						return false;
					}

					// Returning true after starting the other app stops the WebView from loading
					// the URL itself.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					// no app for this link: stay on the page
					return true;
				} catch (Throwable e) {
					if (m_kKitUnityJavaScriptNative != null)
					{
						m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(e.toString());
						m_kKitUnityJavaScriptNative.OnClose();
						ReleaseResources();
					}
					// After reporting the error and closing, the WebView is told to handle the URL
					// normally.
					return false;
				}
			}
		});

		try{

			WebSettings webSettings = m_kWebView.getSettings();
			// Pinch zoom works without on-screen zoom buttons. The wide viewport and overview mode
			// fit the page to the screen width.
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);    		

			webSettings.setJavaScriptEnabled(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webSettings.setAllowUniversalAccessFromFileURLs(true);
			}

			/* if you need IndexDB, you need to enable databases - it is by default disabled ... */
			webSettings.setDatabaseEnabled(true);
			webSettings.setDomStorageEnabled(true);

			// Together with the transparent window, areas the page leaves unpainted show what lies
			// behind the dialog.
			m_kWebView.setBackgroundColor(Color.TRANSPARENT);

			// This layer is created only once and sits above m_kContent, which InitWebDialog added
			// earlier.
			if(m_kFrameLayout == null) {
				m_kFrameLayout = new FrameLayout(getContext());
				addContentView(m_kFrameLayout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				m_kFrameLayout.setFocusable(true);
				m_kFrameLayout.setFocusableInTouchMode(true);    		
			}

			m_kFrameLayout.addView(m_kWebView,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

			m_kWebView.setClickable(true);
			m_kWebView.setFocusable(true);
			// software rendering for the webview
			m_kWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			m_kWebView.loadUrl(m_sURL);

			// Until this line the bridge is null, so a throw earlier in this block is neither
			// reported nor closed.
			m_kKitUnityJavaScriptNative = new KitUnityJavaScriptNative(this);
			// Page scripts reach the bridge as the global object UnityNative.
			m_kWebView.addJavascriptInterface(m_kKitUnityJavaScriptNative, "UnityNative");
		}catch(Throwable e) {
			if (m_kKitUnityJavaScriptNative != null)
			{
				m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(e.toString());
				m_kKitUnityJavaScriptNative.OnClose();
				ReleaseResources();
			}
		}	
	}
}
