/*
 * Hosts the Unity player as the game's main Android activity and wraps its lifecycle with guarded
 * callbacks, immersive full-screen handling, a fading splash overlay and deep-link capture.
 * onCreate checks that a restart is allowed and that bundled resources were extracted, then starts
 * the native IL2CPP runtime, reads any deep link and shows the splash, which fades in, then out,
 * or is cut short from C# through StopSplashScreenFromCSharp. Once ShowErrorDialog sets the crash
 * flag, most lifecycle overrides return at once. Static members hold the last created activity,
 * the deep link, the registered event listeners and one active route trace, so the native and C#
 * sides can call them without an instance.
 */
package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.privotix.unityplugin.ui.PromptDialog;
import com.lanrevo.sdk.DeviceInformation;
import com.lanrevo.sdk.SDKReportClient;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"NewApi", "InflateParams"})
public class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener
{	
	private static final String TAG = "MobaGameUnityActivity";
	// Gates only this class's own Log calls; other logging here follows Utile.isDebug() instead.
	private static boolean DEBUG = true;
	public static void SetDebug(boolean debugMode)
	{
		if(debugMode)
		{			
			Log.d(TAG, "SetDebug: true");
		}
		
		DEBUG = debugMode;
	}
	
	// True while a hide-system-bar runnable is queued, so repeated focus or resume events schedule
	// at most one.
	protected boolean mbIsCreateDelayHandle = false;
	protected Handler mkHandler = null;
	protected Handler mkFinishHandler = null;
	
	protected boolean mIsAliveSent = false;
	protected boolean mIsDestroySent = false;
	// Set when a 3000 restart tag arrives, so onDestroy can tell a requested restart from an
	// ordinary teardown.
	protected boolean mNeedRestartUnity = false;
	
	// The most recent instance to pass the restart check in onCreate; static entry points reach
	// the live activity through it and must not run before it is set.
	private static MobaGameUnityActivity mStaticActivity;
	protected static List<GameActivityEventListener> m_vkGameActivityEventListener;
	protected NetworkStateReceiver mNetworkStateReceiver = null;

	private static String Z7RESOURCE_NAME = "Resources.dat";
	private static String IL2CPP_SO_NAME = "liblogic";
	
	public static String GetSOPath()
	{
		return DynamicSOLoader.GetApplibPath(IL2CPP_SO_NAME);
	}
	
	// Logs the requested architecture and returns whatever DynamicSOLoader.SetCPUArchitecture
	// reports.
	public static boolean SetCPUArchitecture(int iCPUArch)
	{
		if (Utile.isDebug())
		{
			Utile.LogDebug("SetCPUArchitecture " + iCPUArch);
		}

		return DynamicSOLoader.SetCPUArchitecture(iCPUArch);
	}
	
	// Copies the "liblogic" library into the app's lib location using the static activity as
	// context; on failure it also raises the no-space dialog before returning false.
	public static boolean CopySOToAppLib()
	{
		if (Utile.isDebug())
		{
			Utile.LogDebug("CopySOToApplib Start ");
		}

		boolean isCopySuccess = DynamicSOLoader.CopySOToApplib(IL2CPP_SO_NAME, mStaticActivity);

		if (!isCopySuccess)
		{
			mStaticActivity.ShowNoSpaceError();
		}
		
		return isCopySuccess;
	}
	
	private boolean m_bIsNoSpaceErrorShown = false;
	// Shows the warning at most once per activity instance; OK opens the internal storage settings
	// and then closes every activity in the task.
	public void ShowNoSpaceError()
	{
		if (m_bIsNoSpaceErrorShown)
		{
			return;
		}
		
		m_bIsNoSpaceErrorShown = true;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				PromptDialog promptDialog = new PromptDialog(MobaGameUnityActivity.this)
						.setDialogType(PromptDialog.DIALOG_TYPE_WARNING)
						.setAnimationEnable(true)
						.setContentText(R.string.SpaceTips)
						.setPositiveListener(R.string.button_ok,
								new PromptDialog.OnPositiveListener() {
									@Override
									public void onClick(PromptDialog dialog) {
										Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
										startActivity(intent);

										dialog.dismiss();
										finishAffinity();
									}
								});

				promptDialog.show();
			}
		});
	}
	
	private static native int NativeSetupIL2CPP();

	/* Show Splash Screen */
	private Animation mAnimationFadeIn = null;
	private Animation mAnimationFadeOut= null;
	private View mViewSlpash = null;  
	SharedPreferences mSharedPreferences = null;
	// Adds the splash layout above the Unity view and starts its fade-in; onAnimationEnd then
	// chains the fade-out. The first launch gets the long fade-out and stores "__is_first__" = 1,
	// so every later launch reads a nonzero value and uses the short one.
	void ShowSplashScreen()
	{
		if (Utile.isDebug())
			Log.d(TAG,"ShowSplashScreen");

	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    params.topMargin=0;
	    params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
	    addContentView(getLayoutInflater().inflate(R.layout.splash_screen, null),params);
	    mViewSlpash = findViewById(R.id.my_relative_layout_id);
	    mViewSlpash.setAlpha(1.f);
	    mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_in);
	    mSharedPreferences =  getSharedPreferences("loading_animation", MODE_PRIVATE);
	    boolean hasRunBefore = (mSharedPreferences.getInt("__is_first__",0) != 0);
	    
	    if(hasRunBefore)
	    {	    	
	    	mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
	    }
	    else
	    {
	    	mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out_long);
	    	
	    	SharedPreferences.Editor editor = mSharedPreferences.edit();
	        editor.putInt("__is_first__",1);
	        // commit() writes synchronously, so the first-run marker is already on disk before the
	        // splash starts.
	        editor.commit();
		}	   
	    	
	    mViewSlpash.startAnimation(mAnimationFadeIn);
	    mAnimationFadeIn.setAnimationListener(this);
	    mAnimationFadeOut.setAnimationListener(this);
	    mViewSlpash.bringToFront(); 
	    
	}
	
	// Setup activity layout
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Device information is set up first, before any early exit below, so even a run that is
		// killed right away has it initialised.
		DeviceInformation.Init(getApplicationContext(), this);
		
		if (Utile.isDebug())
		{
			Utile.LogDebug(TAG, "onCreate, begin");
		}
		
		dismissSystemBar(false);
		
		// If a restart is not allowed, the process is killed before mStaticActivity or any handler
		// is set up.
		if (!Utile.canRestart(this))
		{
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "onCreate, can not restart, finish");
			}
			killMe();
			return;
		}
		ActivityInstanceManager.SetupEnvironment(this);

		mStaticActivity = this;
		
		//clear pending delay handle
		mbIsCreateDelayHandle = false;
		
		mkFinishHandler = new Handler();
		
		FileUtile.SetAssetManager(getAssets());
		try {
			// The report client is initialised before any error report below; if the version asset
			// cannot be opened, it stays uninitialised and only the stack trace is printed.
			SDKReportClient.Init(this.getSharedPreferences("LaunchLog", MODE_PRIVATE), this.getResources().getAssets().open("version/android/version.xml"), mUnityLogTAG);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		/* Stop if Resources.dat exists but has not been extracted yet */ 
		if (FileUtile.IsFileExist(Z7RESOURCE_NAME))
		{
			// A bundled Resources.dat without the "_extractor_" marker under the persistent data
			// path means extraction has not finished, so this activity closes instead of starting
			// the game.
			if (!(new File(DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_").exists()))
			{
				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "!!!Start unity activity too early!!!");
				}
				finish();
				return;
			}
		}

		try
		{
			/* Start Native il2cpp */
			System.loadLibrary("il2cpp");

			// A nonzero result is reported and onCreate returns here, so the deep link, the splash
			// and the back-button reset below are skipped.
			int nativeReturn = NativeSetupIL2CPP();
		    if(nativeReturn != 0)
		    {
		    	Utile.LogError(TAG, "This is NOT valide version 2");
		    	SDKReportClient.SendError("NativeSetupIL2CPP Error:" + nativeReturn);
		    	return;
		    }
		    else
		    {
		        if (Utile.isDebug())
		        {
		        	Utile.LogDebug("NativeSetupIL2CPP Result: " + nativeReturn);
		        }
		    }
		}
		catch (UnsatisfiedLinkError e)
		{
			Utile.LogError(TAG, "This is MONO version");
			SDKReportClient.SendError("This Is Mono Version");
		}
		catch (Exception e)
		{
			Utile.LogError(TAG, "Exception at Create: " + e.toString());
			SDKReportClient.SendError("Create Exception:" + e.toString());
		}	
		
		/* Parse Deeplink */
		ParseDeeplink();
		
		if (Utile.isDebug())
		{
			Utile.LogDebug(TAG, "onCreate, end");
		}

		MobaGameMainActivityWithExtractor.mDisableBackButton = false;
		
		/* Show Splash Screen */
		ShowSplashScreen();
		setFullScreenWindowsAndroidP(this);
	}

	private boolean m_bIsErrorDialogShown = false;
	private boolean m_bIsApplicationCrashed = false;
	
	protected void ShowErrorDialog()
	{
		// Once set, this flag is never cleared, so the guarded lifecycle methods stay inert for
		// the rest of this instance.
		m_bIsApplicationCrashed = true;
		
		if (m_bIsErrorDialogShown)
		{
			return;
		}
		
		m_bIsErrorDialogShown = true;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				new android.app.AlertDialog.Builder(MobaGameUnityActivity.this)
                .setTitle("oops")
                .setMessage("Please restart game")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener()
				{
					@Override
                    public void onClick(DialogInterface dialog, int which)
					{
						// Only the shown-flag is reset, so a later failure can open the dialog
						// again.
						m_bIsErrorDialogShown = false;
					}
				}).show();
			}
		});	
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (m_bIsApplicationCrashed)
		{
			return;
		}
		
		try
		{
			super.onNewIntent(intent);

			// Replacing the stored intent lets ParseDeeplink and the tag lookup read this new
			// intent and not the one that launched the activity.
			setIntent(intent); // 更新intent

			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "onNewIntent, intent: " + intent.toString());
			}

			/* Parse Deeplink */
			ParseDeeplink();

			int iTag = Utile.GetBuddleTag(this);

			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "onNewIntent, tag: " + iTag);
			}

			// 3000: restart unity
			if (iTag == 3000)
			{
				// The tag is cleared before the restart is scheduled, so a later intent carrying
				// the same bundle does not trigger it again.
				Utile.ResetBuddleTag(this);
				mkFinishHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (Utile.isDebug())
						{
							Utile.LogDebug(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_RESTART");
						}
						
						// The 10 ms post lets onNewIntent return before the main activity is sent
						// tag 2000 and this process is killed.
						Utile.SendTag2Activity(MobaGameUnityActivity.this, 2000, MobaGameMainActivityWithExtractor.class);
						killMe();
					}

				}, 10);
				// Read in onDestroy, where it causes mIsDestroySent to be set once.
				mNeedRestartUnity = true;
			}
			// 6000: kill unity
			else if (iTag == 6000)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (Utile.isDebug())
						{
							Utile.LogDebug(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_KILL");
						}
						killMe();
					}

				});
			}
			
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "onNewIntent, end");
			}
		}
		catch(Throwable e)
		{
			ShowErrorDialog();
			
			Utile.LogError("Java onNewIntent Exception:" + e.toString());
			SDKReportClient.SendError("Java onNewIntent Exception:" + e.toString());
			
		}
		
	}
	
	@Override
	public void onStart()
	{
		if (m_bIsApplicationCrashed)
		{
			return;
		}
		
		try
		{
			super.onStart();
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "UnityActivity onStart");
			}
		}
		catch(Throwable e)
		{
			ShowErrorDialog();
			
			Utile.LogError("Java onStart Exception:" + e.toString());
			SDKReportClient.SendError("Java onStart Exception:" + e.toString());
		}
	}
	
	@Override
	public void onResume()
	{
		if (m_bIsApplicationCrashed)
		{
			return;
		}
		
		try
		{
			super.onResume();
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "onResume");
			}

			try
			{
				/// Try catch to avoid the application crash
				
				if (mNetworkStateReceiver == null)
				{
					// The receiver is created and registered only the first time; later resumes
					// reuse it, and it stays registered until onDestroy.
					mNetworkStateReceiver = new NetworkStateReceiver();
					IntentFilter kIntentFilter = new IntentFilter();
					kIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
					registerReceiver(mNetworkStateReceiver, kIntentFilter);
				}
			}
			catch (Throwable e)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "onResume, Throwable: " + e.toString());
				}
			}

			delayHideSystemBar();
			// The wake lock taken here is released in onPause.
			Utile.WakeLock(this);
			
			AdMobManager.Resume();
		}
		catch(Throwable e)
		{
			ShowErrorDialog();
			
			SDKReportClient.SendError("Java onResume Exception:" + e.toString());
		}
	}
	
	@Override
	public void onPause()
	{
		if (m_bIsApplicationCrashed)
		{
			return;
		}
		
		try
		{
			super.onPause();
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "onPause");
			}
			Utile.WakeUnLock();
			
			AdMobManager.Pause();
		}
		catch(Throwable e)
		{
			ShowErrorDialog();
			
			Utile.LogError("Java onPause Exception:" + e.toString());
			SDKReportClient.SendError("Java onPause Exception:" + e.toString());
		}
	}
	
	@Override
	public void onDestroy()
	{
		if (m_bIsApplicationCrashed)
		{
			return;
		}
		
		try
		{
			super.onDestroy();

			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "onDestroy" + ", mIsDestroySent: " + mIsDestroySent + ", mNeedRestartUnity: " + mNeedRestartUnity);
			}

			try
			{
				/// Try catch to avoid the application crash

				if (mNetworkStateReceiver != null)
				{
					unregisterReceiver(mNetworkStateReceiver);
				}
			}
			catch (Throwable e)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "onDestroy, Throwable: " + e.toString());
				}
			}
			
			AdMobManager.Destroy();
			
			// The flag pair flips only when a restart was requested and no destroy has been
			// recorded yet; an ordinary destroy leaves both unchanged.
			if (!mIsDestroySent)
			{
				if(mNeedRestartUnity)
				{
					mIsDestroySent = true;
					mNeedRestartUnity = false;
				}
			}
			
			/* Uninstall ANR*/
			ANRHandler.getInstance().uninstall();
			
			/* Uninstall Exception */ 
			ExceptionHandlerManager.Uninstall();
			
		}
		catch(Throwable e)
		{
			ShowErrorDialog();	
			
			Utile.LogError("Java onDestroy Exception:" + e.toString());
			SDKReportClient.SendError("Java onDestroy Exception:" + e.toString());
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focus)
	{
		if (m_bIsApplicationCrashed)
		{
			return;
		}
		
		try{
			super.onWindowFocusChanged(focus);
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "onWindowFocusChanged, hasFocus: " + focus);
			}
			
			// Gaining focus, for example after a dialog or the system bars appear, schedules the
			// bars to be hidden again.
			if(focus)
			{
				delayHideSystemBar();	
			}
		}
		catch(Throwable e)
		{
			ShowErrorDialog();	
			Utile.LogError("Java onWindowFocusChanged Exception:" + e.toString());
			SDKReportClient.SendError("Java onWindowFocusChanged Exception:" + e.toString());
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (m_bIsApplicationCrashed)
		{
			return;
		}
		
		try{
			super.onConfigurationChanged(newConfig);
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "onConfigurationChanged");
			}	
		}
		catch(Throwable e)
		{
			ShowErrorDialog();	
			Utile.LogError("Java onConfigurationChanged Exception:" + e.toString());
			SDKReportClient.SendError("Java onConfigurationChanged Exception:" + e.toString());
		}	
	}
	
	@Override
	public void onLowMemory()
	{
		if (m_bIsApplicationCrashed)
		{
			return;
		}
		
		try{
			super.onLowMemory();
			FabricManager.OnLowMemory(this, TAG);
		}
		catch(Throwable e)
		{
			ShowErrorDialog();
		}
	}
	
	@Override
	public void onPointerCaptureChanged(boolean hasCapture)
	{
		
	}

	protected void delayHideSystemBar()
	{
		if (m_bIsApplicationCrashed)
		{
			return;
		}	
		
		try{
			// A runnable is already queued, so this call adds nothing; the runnable clears the
			// flag when it runs.
			if (mbIsCreateDelayHandle)
			{
				return;
			}
	
			if (DEBUG)
			{
				Log.d(TAG, "delayHideSystemBar");
			}
	
			mbIsCreateDelayHandle = true;
	
			if (mkHandler == null)
			{
				mkHandler = new Handler();
			}
	
			// After 2000 ms the runnable forces the immersive flags back on, then allows the next
			// schedule.
			mkHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					dismissSystemBar(true);
					mbIsCreateDelayHandle = false;
				}
	
			}, 2000);
		}
		catch(Throwable e)
		{
			ShowErrorDialog();
				
			SDKReportClient.SendError("Java delayHideSystemBar Exception:" + e.toString());
		}
	}
	
	// hide navigation bar
	@SuppressLint({ "NewApi", "InlinedApi" })
	private void dismissSystemBar(boolean _bForceSet)
	{
		// The immersive-sticky flags used here need KitKat (API 19) or newer, so older devices
		// keep the default bars.
		if (Utile.GetAndroidVersionCode() < Build.VERSION_CODES.KITKAT)
		{
			return;
		}

		if (DEBUG)
		{
			Log.d(TAG, "dismissSystemBar, forceSet: " + _bForceSet);
		}

		if (_bForceSet)
		{
			// Clearing to 0 first makes the following set a real change, so the system applies the
			// flags again even when the stored value already matches.
			getWindow().getDecorView().setSystemUiVisibility(0);
		}

		int iSysUIVisibility = getWindow().getDecorView().getSystemUiVisibility();
		// get current set system UI visibility

		int iTargetUIVisibility = getSystemUiVisibility();
		// The visibility we will be mobagame want to set by default

		if (iTargetUIVisibility == iSysUIVisibility && !_bForceSet)
		{
			return;
		}

		getWindow().getDecorView().setSystemUiVisibility(iTargetUIVisibility);
	}

	@SuppressLint("InlinedApi")
	private int getSystemUiVisibility()
	{
		// Sticky immersive mode lets a swipe show the bars briefly and then hide them again, while
		// the layout flags keep the content size stable as they come and go.
		int flags = android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
				| android.view.View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
		return flags;
	}
	
	protected void killMe()
	{
		// finish() runs before the process is killed, and a failure to kill is only logged.
		finish();
		try
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch(Throwable e)
		{
			Log.e(TAG, "killMe, Throwable: " + e.toString());
		}
	}

	// mDeepLinkUri is consumed by getDeepLinkURI, while mDeepLinkUrl keeps the last value until
	// SetDeepLinkUrl replaces it.
	public static String mDeepLinkUri = "";
	private static String mDeepLinkUrl = "";

	private void ParseDeeplink()
	{
		/*Get Intent From Notification Click*/
		Intent intent = getIntent();
		if(intent == null) return;
		
		// A notification tap delivers its name in this bundle, which is passed on as the launch
		// notification whether or not a deep link follows.
		Bundle bundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
		if(bundle != null)
		{
			String result =  bundle.getString("name", "");
			if (Utile.isDebug())
			{
				Utile.LogDebug("NotificationClickReceiver", "MobaGameUnityActivity, ParseDeeplink, hasExtra: " + result);
			}
			PushNotification.getInstance().setLaunchNotification(result);
		}
		Uri deepLinkUri = intent.getData();
		
		// A non-empty data URI wins; the string extra is consulted only when the intent has no
		// data or an empty one.
		if (deepLinkUri != null && deepLinkUri.toString().length() > 0)
		{
			mDeepLinkUri = deepLinkUri.toString();
			if(DEBUG)
				Log.d(TAG, "deepLinkUri.getScheme:" + mDeepLinkUri);
			MobaGameUnityActivity.SetDeepLinkUrl(mDeepLinkUri);
		}
		else
		{
			/* No data Uri: fall back to the deep link passed as a string extra */
			final String KEY_DEEP_LINK_TAG = "__DEEP_LINK_TAG_";
			String deepLinkExtra = intent.getStringExtra(KEY_DEEP_LINK_TAG);
			if(deepLinkExtra != null && deepLinkExtra.length() > 0)
			{
				mDeepLinkUri = deepLinkExtra;
				if(DEBUG)
					Log.d(TAG, "deepLinkUri.getStringExtra:" + mDeepLinkUri);
				MobaGameUnityActivity.SetDeepLinkUrl(mDeepLinkUri);
			}
		}
	}
	
	public static String GetDeepLinkUrl()
	{
		return mDeepLinkUrl;
	}
	
	public static void SetDeepLinkUrl(String url)
	{
		if(url != null && Utile.isDebug())
		{
			Utile.LogDebug("AdjustHelper", TAG + ", SetDeepLinkUrl: " + url);
		}
		
		mDeepLinkUrl = url;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each listener runs inside its own try, so one that throws does not stop the rest or the
		// helpers below.
		if (m_vkGameActivityEventListener != null)
		{
			for (int i = 0; i < m_vkGameActivityEventListener.size(); ++i)
			{
				try
				{
					m_vkGameActivityEventListener.get(i).onActivityResult(requestCode, resultCode, data);
				}
				catch(Throwable e)
				{
					if (DEBUG)
					{
						Log.e(TAG, "onActivityResult, GameActivityEventListener, Throwable: " + e.toString());
					}
				}
			}
		}
		
		try
		{
			FacebookManager.onActivityResult(requestCode, resultCode, data);			
		}
		catch (Throwable e)
		{
			if(DEBUG)
			{
				Log.e(TAG, "onActivityResult, FacebookManager, Throwable: " + e.toString());
			}
		}
		
		try
		{
			SocialGooglePlay.OnActivityResult(requestCode, resultCode, data);
		}
		catch(Throwable e)
		{
			if(DEBUG)
			{
				Log.e(TAG, "onActivityResult, SocialGooglePlay, Throwable: " + e.toString());
			}
		}
		
		try
		{
			// When this helper reports that it handled the result, the method returns here, so the
			// later helpers and super.onActivityResult are not called.
			if (VKManager.onActivityResult(requestCode, resultCode, data))
			{
				return;
			}
		}
		catch(Throwable e)
		{
			if(DEBUG)
			{
				Log.e(TAG, "onActivityResult, VKManager, Throwable: " + e.toString());
			}
		}
		
		try
		{
			YouTubeStreamManager.onActivityResult(requestCode, resultCode, data);
		}
		catch(Throwable e)
		{
			if(DEBUG)
			{
				Log.e(TAG, "onActivityResult, YouTubeStreamManager, Throwable: " + e.toString());
			}
		}
		
		try
		{
			SDKImageHelper.onActivityResult(requestCode, resultCode, data);
		}
		catch(Throwable e)
		{
			if(DEBUG)
			{
				Log.e(TAG, "onActivityResult, SDKImageHelper, Throwable: " + e.toString());
			}
		}
		
		try
		{
			SocialShareManager.onActivityResult(requestCode, resultCode, data);
		}
		catch(Throwable e)
		{
			if(DEBUG)
			{
				Log.e(TAG, "onActivityResult, SocialShareManager, Throwable: " + e.toString());
			}
		}
		
		try
		{
			InAppUpdateProxy.onActivityResult(requestCode, resultCode, data);
		}
		catch(Throwable e)
		{
			if(DEBUG)
			{
				Log.e(TAG, "onActivityResult, InAppUpdateProxy, Throwable: " + e.toString());
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The base class is told first, then the listeners in the order they were added, then
		// PermissionManager.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (m_vkGameActivityEventListener != null)
		{
			for (int i = 0; i < m_vkGameActivityEventListener.size(); ++i)
			{
				try
				{
					m_vkGameActivityEventListener.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				catch (Throwable e)
				{
					if (DEBUG)
					{
						Log.e(TAG, "onRequestPermissionsResult, GameActivityEventListener, Throwable: " + e.toString());
					}
				}
			}
		}
		
		PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	// Null is ignored, the list is created on first use, and duplicates are kept, so a listener
	// added twice is called twice per event.
	public static void AddGameActivityEventListener(GameActivityEventListener _kListener)
	{
		if (_kListener == null)
		{
			return;
		}

		if (m_vkGameActivityEventListener == null)
		{
			m_vkGameActivityEventListener = new ArrayList<GameActivityEventListener>();
		}

		m_vkGameActivityEventListener.add(_kListener);
	}
    
	public static String getDeepLinkURI()
	{
		if(Utile.isDebug())
		{
			Utile.LogDebug("getDeepLinkURL():" + mDeepLinkUri);
		}
		String tmp = mDeepLinkUri;
		mDeepLinkUri = "";
		return tmp;
	}
	
	private static String mUnityLogTAG = "UnityClass2";
	
	private static TracRoute trac = null;
	
	// Only one trace runs at a time; while one is active, further calls are ignored until
	// TraceStop clears it.
	public static void TraceRt(String host, int timeoutEveryPkg, String gameObject)
	{
		if(trac == null)
		{
			trac = new TracRoute();
			trac.UnityMessageObj = gameObject;
			trac.StartTrac(host, timeoutEveryPkg);
		}
		
	}
	
	// Passes the cancel flag to the running trace and drops it, so the next TraceRt starts a new
	// one.
	public static void TraceStop(boolean isCancel)
	{
		if(trac != null)
		{
			trac.StopTrac(isCancel);
			trac = null;
		}
		
	}
	
	// Returns the external storage root path, or an empty string when anything throws, including
	// when storage is not mounted and sdDir stays null.
	public static String getSDPath()
	    {
	    	File sdDir = null;
	    	try
			{
			 	boolean sdCardExist = Environment.getExternalStorageState()
			 			.equals( Environment.MEDIA_MOUNTED );//Determine whether there is an SD card
			 	if   (sdCardExist)
			 	{
			 		sdDir = Environment.getExternalStorageDirectory();//obtain the root directory
			 	}
			 	return   sdDir.toString();
			}
	    	catch(Throwable e)
	    	{
	    		return "";
	    	}   
	    }

	public static void setFullScreenWindowsAndroidP(Activity activity)
	{
		// Runs only on API 28 and newer; it lets the window extend into the display cutout along
		// the short edges and sets full-screen flags, logging failures only when DEBUG is on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			try {
				Window window = activity.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				window.setAttributes(lp);
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
				window.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			} catch (Exception e) {
				if (DEBUG) {
					Log.e(TAG, "setFullScreenWindowsAndroidP, Exception : " + e.toString());
				}
			}
		}
	}

	// Does nothing until onCreate has stored an activity.
	public static void StopSplashScreenFromCSharp()
	{
		if (mStaticActivity == null)
			return;

		mStaticActivity.StopSplashScreen();
	}

	public void StopSplashScreen()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs only while the splash is still showing; clearing mViewSlpash makes
				// onAnimationEnd ignore any animation that ends later.
				if (mViewSlpash != null && mAnimationFadeOut != null)
				{
					try
					{
						mAnimationFadeOut.cancel();
						mViewSlpash.setAlpha(0);
						mViewSlpash.setVisibility(View.INVISIBLE);
						mViewSlpash = null;
					}
					catch (Exception e)
					{
						Log.e("Native", e.toString());
						SDKReportClient.SendError("Java StopSplashScreen Exception:" + e.toString());
					}
				}
			}
		});
	}

	  @Override
	  public void onAnimationEnd(Animation animation)
	  {
		// The splash was already stopped or finished, so a late callback must not start another
		// animation.
		if (mViewSlpash == null)
			return;

		 if(animation == mAnimationFadeIn)
		 {
			 mViewSlpash.startAnimation(mAnimationFadeOut);
		 }
		 else if(animation == mAnimationFadeOut)
		 {
			 // Dropping the view reference ends the chain; StopSplashScreen then has nothing left
			 // to stop.
			 mViewSlpash.setVisibility(android.view.View.INVISIBLE);
			 mViewSlpash=null;
		 }
	  }

	  @Override
	  public void onAnimationRepeat(Animation animation) {
	  }

	  @Override
	  public void onAnimationStart(Animation animation) {
	  }

}
