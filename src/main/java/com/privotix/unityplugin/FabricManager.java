/*
 * Static bridge that sets up crash reporting through Fabric with the Crashlytics kit, attaches
 * user details to reports, and sends custom Answers events, including low-memory reports filled
 * from Utile memory statistics. Init must run first: it installs the uncaught-exception and ANR
 * handlers, then builds and starts Fabric, and only when that returns does it set the flag that
 * OnLowMemory and CustomEvent check before sending. SetDebug should come before Init, because Init
 * passes the debug flag on to both handlers. GetUncaughtException reports a stored exception first
 * and falls back to ANR info.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 与Fabric交互的管理类
 */
public class FabricManager {
	
	private static final String TAG = "FabricManager";
	
	/**
	 * Set only after Fabric.with returns, and reset to false if any step of Init throws, so a
	 * later Init call runs the whole setup again, handlers included.
	 */
	private static boolean mIsFabricInitialized = false;
	/**
	 * Gates all diagnostic logging in this class and is handed to both handlers during Init;
	 * changes made after Init are not passed on to them by this class.
	 */
	private static boolean mDebug = false;
	
	public static void SetDebug(boolean debug) {
		if (debug) {
			Log.d(TAG, "SetDebug: " + true);
		}
		
		mDebug = debug;
	}
	
	public static void Init(Context context) {
		try {
			// Calls after a successful Init return here, so the handlers and Fabric are set up
			// only once.
			if (mIsFabricInitialized) {
				return;
			}
			
			if (mDebug) {
				Log.d(TAG, "Init," + " context: " + context + ", debug: " + mDebug);
			}
			
			// 安装自定义的未捕获异常处理对象
			ExceptionHandlerManager.SetDebug(mDebug);
			// Both handlers are installed before Fabric.with, so they stay installed even if the
			// Fabric steps below throw.
			ExceptionHandlerManager.Install(context);
			
			// 安装ANR处理对象
			ANRHandler.getInstance().setDebug(mDebug);
			ANRHandler.getInstance().install(context);
			
			// 初始化Fabric
			Fabric.Builder fabricBuilder = new Fabric.Builder(context);
			fabricBuilder.debuggable(mDebug);
			
			// 初始化Crashlytics
			CrashlyticsCore.Builder crashlyticsCoreBuilder = new CrashlyticsCore.Builder();
			crashlyticsCoreBuilder.listener(new CrashlyticsListener() {
				@Override
				public void crashlyticsDidDetectCrashDuringPreviousExecution() {
					if (mDebug) {
						Log.w(TAG, "Init, crashlyticsDidDetectCrashDuringPreviousExecution");
					}
				}
			});
			
			Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
			crashlyticsBuilder.core(crashlyticsCoreBuilder.build());
			
			// 设置使用到的收集库
			fabricBuilder.kits(crashlyticsBuilder.build());
			
			// These callbacks only log; neither outcome changes mIsFabricInitialized, which is set
			// as soon as Fabric.with returns.
			fabricBuilder.initializationCallback(new InitializationCallback<Fabric>() {
				@Override
				public void success(Fabric fabric) {
					if (mDebug) {
						Log.d(TAG, "Init, success: " + fabric.toString());
					}
				}

				@Override
				public void failure(Exception e) {
					if (mDebug) {
						Log.w(TAG, "Init, failure: " + e.toString());
					}
				}
			});
			
			// 初始化
			Fabric.with(fabricBuilder.build());
			mIsFabricInitialized = true;
		} catch (Throwable e) {
			// 初始化失败
			mIsFabricInitialized = false;
			// The failure path checks Utile's debug setting, not mDebug, before logging.
			if (Utile.isDebug() == true) {
				Utile.LogError(TAG, "Init, Throwable: " + e.toString());
			}
		}
	}
	
	/**
	 * These user setters don't check mIsFabricInitialized; anything Crashlytics throws is caught
	 * and logged only in debug mode.
	 */
	public static void SetUserIdentifier(String identifier) {
		try {
			Crashlytics.setUserIdentifier(identifier);
			if (mDebug) {
				Log.d(TAG, "SetUserIdentifier, identifier: " + identifier);
			}
		}
		catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "SetUserIdentifier, Throwable: " + e.toString());
			}
		}
	}
	
	public static void SetUserName(String name) {
		try {
			Crashlytics.setUserName(name);
			if (mDebug) {
				Log.d(TAG, "SetUserName, name: " + name);
			}
		}
		catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "SetUserName, Throwable: " + e.toString());
			}
		}
	}
	
	public static void SetUserEmail(String email) {
		try {
			Crashlytics.setUserEmail(email);
			if (mDebug) {
				Log.d(TAG, "SetUserEmail, email: " + email);
			}
		}
		catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "SetUserEmail, Throwable: " + e.toString());
			}
		}
	}
	
	//--------------------------------- 低内存上报 Memory report ---------------------------------
	private static HashMap<String, String> mMemoryParameters = null;
	
	/**
	 * Defaults to true, so low-memory events are sent after Init unless disabled.
	 */
	private static boolean mIsLowMemoryReportEnabled = true;
	
	public static void SetLowMemoryReportEnabled(boolean enabled) {
		mIsLowMemoryReportEnabled = enabled;
	}
	
	public static void OnLowMemory(Context context, String memoryName) {
		if (!mIsFabricInitialized) {
			if (mDebug) {
				Log.d(TAG, "OnLowMemory, not initialized");
			}
			return;
		}
		
		// 是否禁用了低内存上报功能
		if (!mIsLowMemoryReportEnabled) {
			if (mDebug) {
				Log.d(TAG, "OnLowMemory, report not enabled");
			}
			return;
		}
		
		// The map is reused across calls and cleared first, so each report carries only the
		// statistics gathered in this call.
		if (mMemoryParameters == null) {
			mMemoryParameters = new HashMap<String, String>();
		}
		else {
			mMemoryParameters.clear();
		}
		
		// Copy memory infomation from Utile to parameters
		Utile.StatsMemory(context, mMemoryParameters);
		
		if (mDebug) {
			Log.w(TAG, "onLowMemory: " + mMemoryParameters.toString());
		}
		
		// For example, memoryName "Native" gives the event name "Native-onLowMemory".
		String eventName = memoryName + "-" + "onLowMemory";
		CustomEvent(eventName, mMemoryParameters);
	}
	
	//--------------------------------- 自定义事件 Custom Event ---------------------------------
	
	public static void CustomEvent(String eventName, HashMap dicParameters) {
		// A null or empty name is dropped silently, before the init check.
		if (eventName == null || eventName.isEmpty()) {
			return;
		}
		
		if (!mIsFabricInitialized) {
			if (mDebug) {
				Log.d(TAG, "TrackEvent, not initialized");
			}
			return;
		}
		
		try {
			Answers answers = Answers.getInstance();
			if (answers == null) {
				return;
			}
			
			CustomEvent event = new CustomEvent(eventName);
			// 拷贝事件的参数
			if (dicParameters != null) {
				try {
					// The map is raw, so each key and value is cast to String; an entry that fails
					// the cast or is rejected by putCustomAttribute is skipped on its own. For
					// example, {"level":"3", "count":5} sends only level.
					Set<Map.Entry> set = dicParameters.entrySet();
					for (Map.Entry entry : set) {
						try {
							event.putCustomAttribute((String)entry.getKey(), (String)entry.getValue());
						}
						catch (Throwable e) {
							//do nothing
						}
					}
				}
				catch (Throwable e) {
					if (mDebug) {
						Log.e(TAG, "TrackEvent, parameters Throwable: " + e.toString());
					}
				}
			}
			
			// The event is logged even when some or all of its attributes were skipped.
			answers.logCustom(event);
			
			if (mDebug) {
				Log.d(TAG, "TrackEvent, eventName: " + eventName + ", parameters" + dicParameters);
			}
		}
		catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "TrackEvent, Throwable: " + e.toString());
			}
		}
	}

	/**
	 * Returns exception info if non-empty, otherwise ANR info, otherwise "". When exception info
	 * is found, the ANR lookup is never called, so clear does not reach it on that call.
	 */
	public static String GetUncaughtException(boolean clear) {
		// 首先判断是否有发生未捕获异常
		String exceptionInfo = ExceptionHandlerManager.GetUncaughtException(clear);
		if (exceptionInfo != null && !exceptionInfo.isEmpty()) {
			return exceptionInfo;
		}
		
		// 判断是否有发生ANR
		String anrInfo = ANRHandler.getInstance().getANRInfo(clear);
		if (anrInfo != null && !anrInfo.isEmpty()) {
			return anrInfo;
		}
		
		// 没有发生未捕获异常
		return "";
	}
}
