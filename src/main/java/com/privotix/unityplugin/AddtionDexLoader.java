package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

@SuppressLint({ "NewApi", "SdCardPath" })
public class AddtionDexLoader
{
	private static final String TAG = "AddtionDexLoader";
	
	// 是否启动新的加载机制
	private static final boolean mConfigUseNewMechanism = true;

	// Copies the named apk from assets into the app data dir when it is new or changed, then makes
	// its classes visible to the app's class loader. It merges dexElements when possible and
	// otherwise swaps in the loader as parent. Every failure is caught and shows up only in debug
	// logs or toasts.
	public static void Load(Context context, String apkName)
	{
		if (Utile.isDebug())
		{
			long threadId = Thread.currentThread().getId();
			Utile.LogDebug(TAG, "Load, context: " + context + ", threadId: " + threadId + ", apkName: " + apkName);
		}
		try
		{
			ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();

			InputStream apkInputStream = null;
			boolean apkInputStreamOpened = false;
			try
			{
				Context appContext = context.getApplicationContext();
				AssetManager assetManager = appContext.getAssets();
				apkInputStream = assetManager.open(apkName);
				apkInputStreamOpened = true;
			}
			catch (Throwable t)
			{
				if (Utile.isDebug())
				{
					Utile.LogError(TAG, "Load, open apk file Throwable: " + t.toString());
					Utile.toastMakeText(context, "Load, open apk file Throwable: " + t.toString());
				}
			}
			
			// Empty means the version is unknown, and the version check and the version record are
			// skipped.
			String outputApkVersion = "";
			if (apkInputStreamOpened)
			{
				try
				{
					outputApkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
					if (Utile.isDebug())
					{
						Utile.LogDebug(TAG, "Load, outputApkVersion: " + outputApkVersion);
					}
				}
				catch (Throwable t)
				{
					if (Utile.isDebug())
					{
						Utile.LogWarn(TAG, "Load, versionName Throwable: " + t.toString());
					}
				}
			}

			// Stays empty unless the .md5 asset holds a 32-character line. While empty, the size
			// and version checks decide.
			String outputApkFileMD5 = "";
			if (apkInputStreamOpened)
			{
				InputStream apkMD5InputStream = null;
				try
				{
					Context appContext = context.getApplicationContext();
					AssetManager assetManager = appContext.getAssets();
					// The hash is read from a sibling asset named "<apkName>.md5".
					apkMD5InputStream = assetManager.open(apkName + ".md5");

					BufferedReader md5BufferedReader = null;
					try
					{
						md5BufferedReader = new BufferedReader(new InputStreamReader(apkMD5InputStream));
						for (;;)
						{
							String line = md5BufferedReader.readLine();
							if (line == null)
							{
								break;
							}

							// Only lines of exactly 32 characters are taken as the hash. If
							// several match, the last one wins. Lower-casing makes later
							// comparisons case-insensitive.
							if (line.length() == 32)
							{
								outputApkFileMD5 = line.toLowerCase();
								if (Utile.isDebug())
								{
									Utile.LogDebug(TAG, "Load, outputApkFileMD5: " + outputApkFileMD5);
								}
							}
						}
					}
					catch (Throwable t)
					{
						if (Utile.isDebug())
						{
							Utile.LogWarn(TAG, "Load, read md5 file Throwable: " + t.toString());
						}
					}
					if (md5BufferedReader != null)
					{
						try
						{
							md5BufferedReader.close();
						}
						catch (Throwable t)
						{
							if (Utile.isDebug())
							{
								Utile.LogWarn(TAG, "Load, close md5 file BufferedReader Throwable: " + t.toString());
							}
						}
					}
				}
				catch (Throwable t)
				{
					if (Utile.isDebug())
					{
						Utile.LogWarn(TAG, "Load, open md5 file Throwable: " + t.toString());
					}
				}
				if (apkMD5InputStream != null)
				{
					try
					{
						apkMD5InputStream.close();
					}
					catch (Throwable t)
					{
						if (Utile.isDebug())
						{
							Utile.LogWarn(TAG, "Load, close md5 file Throwable: " + t.toString());
						}
					}
				}
			}

			// Starts as true only when the asset exists. The checks below can only clear it, never
			// set it.
			boolean outputApkFileNeedRecreate = apkInputStreamOpened;
			String lastOutputApkFileMD5 = "";
			try
			{
				File outputApkFile = new File(appInfo.dataDir, apkName);
				if (outputApkFile.exists())
				{
					// The asset is gone, so the copy left from an earlier call is removed. The
					// existence check further down then returns without loading anything.
					if (!apkInputStreamOpened)
					{
						if (Utile.isDebug())
						{
							Utile.LogDebug(TAG, "Load, will not use outputApkFile, try to delete...");
						}
						try
						{
							if (!outputApkFile.delete())
							{
								if (Utile.isDebug())
								{
									Utile.LogError(TAG, "Load, can't delete outputApkFile");
									Utile.toastMakeText(context, "Load, can't delete outputApkFile");
								}
							}
							else
							{
								if (Utile.isDebug())
								{
									Utile.LogDebug(TAG, "Load, delete outputApkFile");
								}
							}
						}
						catch (Throwable t)
						{
							if (Utile.isDebug())
							{
								Utile.LogWarn(TAG, "Load, delete outputApkFile Throwable: " + t.toString());
							}
						}
					}
					else
					{
						// 没有可比较的MD5时，才检查文件大小和版本号
						boolean checkSize = true;
						boolean checkVersion = true;
						// A valid stored MD5 takes precedence. Size and version are not consulted,
						// and only an exact case-insensitive MD5 match keeps the existing copy.
						if (outputApkFileMD5 != null && outputApkFileMD5.length() == 32)
						{
							lastOutputApkFileMD5 = Utile.readFromFile(context, "lastOutputApkFileMD5");
							if (Utile.isDebug())
							{
								Utile.LogDebug(TAG, "Load, lastOutputApkFileMD5: " + lastOutputApkFileMD5);
							}
							if (lastOutputApkFileMD5 != null && !lastOutputApkFileMD5.isEmpty())
							{
								checkSize = false;
								checkVersion = false;
								if (lastOutputApkFileMD5.toLowerCase().contentEquals(outputApkFileMD5.toLowerCase()))
								{
									outputApkFileNeedRecreate = false;
								}
							}
						}
						if (checkSize)
						{
							try
							{
								long outputApkFileOldSize = outputApkFile.length();
								// Nothing has been read from the asset stream yet, so this count
								// is taken as the asset's length and compared with the copy on
								// disk.
								long outputApkFileNewSize = apkInputStream.available();
								if (Utile.isDebug())
								{
									Utile.LogDebug(TAG, "Load, apk file old size: " + outputApkFileOldSize + ", new size: " + outputApkFileNewSize);
								}
								if (outputApkFileOldSize == outputApkFileNewSize)
								{
									outputApkFileNeedRecreate = false;
								}
								// A successful size comparison decides the outcome on its own. The
								// version check runs only when the size could not be read.
								checkVersion = false;
							}
							catch (Throwable t)
							{
								if (Utile.isDebug())
								{
									Utile.LogWarn(TAG, "Load, apk file available Throwable: " + t.toString());
								}
							}
						}
						if (checkVersion)
						{
							if (outputApkVersion != null && !outputApkVersion.isEmpty())
							{
								String lastOutputApkVersion = Utile.readFromFile(context, "lastOutputApkVersion");
								if (Utile.isDebug())
								{
									Utile.LogDebug(TAG, "Load, lastOutputApkVersion: " + lastOutputApkVersion);
								}
								if (lastOutputApkVersion != null && !lastOutputApkVersion.isEmpty() && lastOutputApkVersion.contentEquals(outputApkVersion))
								{
									outputApkFileNeedRecreate = false;
								}
							}
						}
					}
				}
			}
			catch(Throwable t)
			{
				if (Utile.isDebug())
				{
					Utile.LogWarn(TAG, "Load, 1, exists outputApkFile Throwable: " + t.toString());
				}
			}
			File optDir = new File(appInfo.dataDir, "opt");
			if (!outputApkFileNeedRecreate)
			{
				// The copy was kept by size or version with no MD5 on record. Storing the MD5 now
				// lets the next call compare by MD5.
				if (outputApkFileMD5 != null && outputApkFileMD5.length() == 32 && (lastOutputApkFileMD5 == null || lastOutputApkFileMD5.isEmpty()))
				{
					Utile.writeToFile(context, "lastOutputApkFileMD5", outputApkFileMD5);
				}
			}
			// 从asset里复制指定的dex文件到目录下
			else
			{	
				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "Load, use outputApkFile, try to delete...");
				}
				try
				{
					File outputApkFile = new File(appInfo.dataDir, apkName);
					if (outputApkFile.exists())
					{
						if (!outputApkFile.delete())
						{
							if (Utile.isDebug())
							{
								Utile.LogError(TAG, "Load, can't delete outputApkFile");
								Utile.toastMakeText(context, "Load, can't delete outputApkFile");
							}
						}
						else
						{
							if (Utile.isDebug())
							{
								Utile.LogDebug(TAG, "Load, delete outputApkFile");
							}
						}
					}
				}
				catch (Throwable t)
				{
					if (Utile.isDebug())
					{
						Utile.LogError(TAG, "Load, delete outputApkFile Throwable: " + t.toString());
						Utile.toastMakeText(context, "Load, delete outputApkFile Throwable: " + t.toString());
					}
				}
				if (apkInputStream != null)
				{
					FileOutputStream apkFileOutputStream = null;
					File outputApkFile = null;
					try
					{
						outputApkFile = new File(appInfo.dataDir, apkName);
						// Overwrites any existing copy. The old file was already deleted above
						// when possible.
						apkFileOutputStream = new FileOutputStream(outputApkFile);

						long timeBegin = 0L;
						if (Utile.isDebug())
						{
							timeBegin = System.currentTimeMillis();
							Utile.LogDebug(TAG, "Load, copy apk file beign time: " + timeBegin);
						}
						// Copies in 8 KiB chunks until read returns -1.
						byte[] tempBuffer = new byte[8192];
						for (;;)
						{
							int tempBufferTotalRead = apkInputStream.read(tempBuffer);
							if (tempBufferTotalRead == -1)
							{
								break;
							}
							apkFileOutputStream.write(tempBuffer, 0, tempBufferTotalRead);
						}
						apkFileOutputStream.flush();
						if (Utile.isDebug())
						{
							long timeEnd = System.currentTimeMillis();
							long timeDelta = timeEnd - timeBegin;
							Utile.LogDebug(TAG, "Load, copy apk file delta time: " + timeDelta + " ms");
						}
						// Version and MD5 are stored only after the whole copy has been written
						// and flushed. A copy that throws leaves the earlier records unchanged.
						if (outputApkVersion != null && !outputApkVersion.isEmpty())
						{
							Utile.writeToFile(context, "lastOutputApkVersion", outputApkVersion);
						}
						if (outputApkFileMD5 != null && outputApkFileMD5.length() == 32)
						{
							Utile.writeToFile(context, "lastOutputApkFileMD5", outputApkFileMD5);
						}
						if (Utile.isDebug())
						{
							Utile.LogDebug(TAG, "Load, outputApkVersion: " + outputApkVersion + ", outputApkFileMD5: " + outputApkFileMD5 + ", outputApkFile: " + outputApkFile.getAbsolutePath());
						}
						try
						{
							// Runs only after a fresh copy, so optimized output from the previous
							// apk is not paired with the new one.
							if (optDir.exists())
							{
								if (!Utile.DeleteFile(optDir))
								{
									if (Utile.isDebug())
									{
										Utile.LogError(TAG, "Load, can't delete opt dir");
										Utile.toastMakeText(context, "Load, can't delete opt dir");
									}
								}
								else
								{
									if (Utile.isDebug())
									{
										Utile.LogDebug(TAG, "Load, delete opt dir");
									}
								}
							}
						}
						catch (Throwable t)
						{
							if (Utile.isDebug())
							{
								Utile.LogError(TAG, "Load, delete opt dir Throwable: " + t.toString());
								Utile.toastMakeText(context, "Load, delete opt dir Throwable: " + t.toString());
							}
						}
					}
					catch (Throwable t)
					{
						if (Utile.isDebug())
						{
							Utile.LogError(TAG, "Load, outputApkFile Throwable: " + t.toString());
							Utile.toastMakeText(context, "Load, outputApkFile Throwable: " + t.toString());
						}
					}
					if (apkFileOutputStream != null)
					{
						try
						{
							apkFileOutputStream.close();
						}
						catch (Throwable t)
						{
							if (Utile.isDebug())
							{
								Utile.LogWarn(TAG, "Load, close apkFileOutputStream Throwable: " + t.toString());
							}
						}
					}
				}
			}
			// Single close point for the asset stream. It stays open through the size check and
			// the copy, on every path.
			if (apkInputStream != null)
			{
				try
				{
					apkInputStream.close();
				}
				catch (Throwable t)
				{
					if (Utile.isDebug())
					{
						Utile.LogWarn(TAG, "Load, close apkInputStream Throwable: " + t.toString());
					}
				}
			}
			try
			{	
				File outputApkFile = new File(appInfo.dataDir, apkName);
				// Nothing to load when no copy exists. This also covers a missing asset, whose
				// stale copy was deleted above.
				if (!outputApkFile.exists())
				{
					return;
				}
			}
			catch(Throwable t)
			{
				if (Utile.isDebug())
				{
					Utile.LogError(TAG, "Load, 2, exists outputApkFile Throwable: " + t.toString());
					Utile.toastMakeText(context, "Load, 2, exists outputApkFile Throwable: " + t.toString());
				}
				return;
			}

			try
			{
				// Once any merge error has been stored under "NewMechanismError", this is false.
				// Every later call then goes straight to the parent fallback.
				boolean useNewMechanism = canUseNewMechanism(context);
				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "Load, useNewMechanism: " + useNewMechanism);
				}
				long timeLoadBegin = System.currentTimeMillis();

				// 创建opt dir
				try
				{
					if (!optDir.exists())
					{
						optDir.mkdir();
					}
				}
				catch(Throwable t)
				{
					// If the directory cannot be made, optimized output goes straight into the
					// data dir.
					optDir = new File(appInfo.dataDir);
					if (Utile.isDebug())
					{
						Utile.LogError(TAG, "Load, mk opt dir Throwable: " + t.toString());
						Utile.toastMakeText(context, "Load, mk opt dir Throwable: " + t.toString());
					}
				}
				
				String nativeLibraryDir = "";
				// nativeLibraryDir is read only on SDK levels above 8. Older levels use the fixed
				// per-package lib path.
				int sdk = Build.VERSION.SDK_INT; // sdk level の取得
	            if (sdk > Build.VERSION_CODES.FROYO) {
	            	nativeLibraryDir = appInfo.nativeLibraryDir;
	            } else {
	            	nativeLibraryDir = "/data/data/" + appInfo.packageName + "/lib/";
	            }
	            
				// Cleared only when a combined array was successfully written back to a path list.
				boolean isNeedFallback = true;
				ClassLoader pathClassLoaderParent = null;
				ClassLoader pathClassLoader = null;
				
				ClassLoader dexClassLoaderParent = null;
				DexClassLoader dexClassLoader = null;

				// The app's own loader. Both mechanisms alter it in place, so classes it loads
				// afterwards see the added apk.
				pathClassLoader = context.getApplicationContext().getClassLoader();
				if (Utile.isDebug())
				{
					pathClassLoaderParent = pathClassLoader.getParent();
					Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoaderParent.toString());
					Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());
				}

				// 合并两个ClassLoader的dexElements
	            if (useNewMechanism)
	            {
					// Parented to the app loader, so classes in the added apk can reach the app's
					// classes through delegation.
					dexClassLoader = new DexClassLoader(new File(appInfo.dataDir, apkName).getAbsolutePath(), optDir.getAbsolutePath(), nativeLibraryDir, pathClassLoader);
					isNeedFallback = true;
					try
					{
						long timeMergeBegin = 0L;
						if (Utile.isDebug())
						{
							timeMergeBegin = System.currentTimeMillis();
						}

						Object pathClassLoaderPathList = getPathList(pathClassLoader);
						if (pathClassLoaderPathList == null)
						{
							// The error is recorded at once so later calls skip the new mechanism,
							// even if this call goes on.
							setNewMechanismError(context, "pathClassLoaderPathList is null");
						}
						Object pathClassLoaderDexElements = getDexElements(pathClassLoaderPathList);
						if (pathClassLoaderDexElements == null)
						{
							setNewMechanismError(context, "pathClassLoaderDexElements is null");
						}

						Object dexClassLoaderPathList = getPathList(dexClassLoader);
						if (dexClassLoaderPathList == null)
						{
							setNewMechanismError(context, "dexClassLoaderPathList is null");
						}
						Object dexClassLoaderDexElements = getDexElements(dexClassLoaderPathList);
						if (dexClassLoaderDexElements == null)
						{
							setNewMechanismError(context, "dexClassLoaderDexElements is null");
						}

						if (pathClassLoaderDexElements != null && dexClassLoaderDexElements != null)
						{
							// Puts the added apk's elements ahead of the app's own in the app
							// loader's list. Lookup walks dexElements in order, so a class in both
							// resolves from the added apk.
							Object pathClassLoaderCombinedElements= combineArray(dexClassLoaderDexElements, pathClassLoaderDexElements);
							if (pathClassLoaderCombinedElements == null)
							{
								isNeedFallback = true;
								setNewMechanismError(context, "combineArray pathClassLoaderDexElements is null");
							}
							else
							{
								boolean isPathClassLoaderElementsSet = setField(pathClassLoaderPathList, pathClassLoaderPathList.getClass(), "dexElements", pathClassLoaderCombinedElements);
								if (!isPathClassLoaderElementsSet)
								{
									isNeedFallback = true;
									setNewMechanismError(context, "set combineArray pathClassLoaderDexElements false");
								}
								else
								{
									isNeedFallback = false;
								}
							}
							// The dex loader gets the reverse order, so classes it loads see the
							// app's own classes first and the added apk's after them.
							Object dexClassLoaderCombinedElements= combineArray(pathClassLoaderDexElements, dexClassLoaderDexElements);
							if (dexClassLoaderCombinedElements == null)
							{
								isNeedFallback = true;
								setNewMechanismError(context, "combineArray dexClassLoaderDexElements is null");
							}
							else
							{
								boolean isDexClassLoaderElementsSet = setField(dexClassLoaderPathList, dexClassLoaderPathList.getClass(), "dexElements", dexClassLoaderCombinedElements);
								if (!isDexClassLoaderElementsSet)
								{
									isNeedFallback = true;
									setNewMechanismError(context, "set combineArray dexClassLoaderDexElements false");
								}
								else
								{
									isNeedFallback = false;
								}
							}
							if (Utile.isDebug())
							{
								long timeMergeEnd = System.currentTimeMillis();
								long deltaTime = timeMergeEnd - timeMergeBegin;
								Utile.LogDebug(TAG, "Load, merge dexElements completed. deltaTime: " + deltaTime + " milliseconds");
								
								pathClassLoaderParent = pathClassLoader.getParent();
								Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoaderParent.toString());
								Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());

								dexClassLoaderParent = dexClassLoader.getParent();
								Utile.LogDebug(TAG, "Load, dexClassLoaderParent: " + dexClassLoaderParent.toString());
								Utile.LogDebug(TAG, "Load, dexClassLoader: " + dexClassLoader.toString());
							}
						}
					}
					catch (Throwable t)
					{
						// Any throw during the merge is persisted, so later calls use only the
						// parent fallback.
						setNewMechanismError(context, t.toString());
						if (Utile.isDebug())
						{
							Utile.LogError(TAG, "Load, merge dexElements Throwable: " + t.toString());
							Utile.toastMakeText(context, "Load, merge dexElements Throwable: " + t.toString());
						}
					}
	            }

	            // 出现异常时，退回到替换parent的加载方式
				if (isNeedFallback)
	            {
	            	// Fallback path. The new loader takes over the app loader's original parent
	            	// and is then written in as that parent. With parent-first delegation the app
	            	// loader asks the added apk before its own dex.
	            	dexClassLoader = new DexClassLoader(new File(appInfo.dataDir, apkName).getAbsolutePath(), optDir.getAbsolutePath(), nativeLibraryDir, pathClassLoader.getParent());
					try
					{
						// parent is a private field on ClassLoader, so it is set by reflection.
						Field pathClassLoaderParentFiled = ClassLoader.class.getDeclaredField("parent");
				        pathClassLoaderParentFiled.setAccessible(true);
						pathClassLoaderParentFiled.set(pathClassLoader, dexClassLoader);
					}
					catch (Throwable t)
					{
						if (Utile.isDebug())
						{
							Utile.LogError(TAG, "Load, set parent Throwable: " + t.toString());
							Utile.toastMakeText(context, "Load, set parent Throwable: " + t.toString());
						}
					}
	            }

				if (Utile.isDebug())
				{
					long timeLoadEnd = System.currentTimeMillis();
					long deltaTime = timeLoadEnd - timeLoadBegin;
					Utile.LogDebug(TAG, "Load, load dex completed. deltaTime: " + deltaTime + " milliseconds");

					pathClassLoaderParent = pathClassLoader.getParent();
					Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoaderParent.toString());
					Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());

					dexClassLoaderParent = dexClassLoader.getParent();
					Utile.LogDebug(TAG, "Load, dexClassLoaderParent: " + dexClassLoaderParent.toString());
					Utile.LogDebug(TAG, "Load, dexClassLoader: " + dexClassLoader.toString());
				}
			}
			catch (Throwable t)
			{
				if (Utile.isDebug())
				{
					Utile.LogError(TAG, "Load, ClassLoader Throwable: " + t.toString());
					Utile.toastMakeText(context, "Load, ClassLoader Throwable: " + t.toString());
				}
			}
		}
		catch (Throwable t)
		{
			if (Utile.isDebug())
			{
				Utile.LogError(TAG, "Load, Throwable: " + t.toString());
				Utile.toastMakeText(context, "Load, Throwable: " + t.toString());
			}
		}
	}

	// A null context yields a non-empty text, which canUseNewMechanism treats as an error.
	public static String getNewMechanismError(Context context)
	{
		if (context == null)
		{
			return "context == null";
		}
		return Utile.readFromFile(context, "NewMechanismError");
	}
	
	private static void setNewMechanismError(Context context, String error)
	{
		if (context == null)
		{
			return;
		}
		Utile.writeToFile(context, "NewMechanismError", error);
	}
	
	// True only with a context, the config switch on, and no stored error text (null or empty).
	private static boolean canUseNewMechanism(Context context)
	{
		if (context == null)
		{
			return false;
		}		
		if (!mConfigUseNewMechanism)
		{
			return false;
		}
		String newMechanismError = getNewMechanismError(context);
		if (newMechanismError == null || newMechanismError.isEmpty())
		{
			return true;
		}
		return false;
	}
	
	private static Object getPathList(ClassLoader classLoaderInstance)
	{
		try
		{
			// pathList is declared on BaseDexClassLoader, not on the concrete loader subclass.
			// getDeclaredField must be given that class.
			Class<?> baseDexClassLoader = Class.forName("dalvik.system.BaseDexClassLoader");
			
			return getField(classLoaderInstance, baseDexClassLoader, "pathList");
		}
		catch (Throwable t)
		{
			if (Utile.isDebug())
			{
				Utile.LogError(TAG, "getPathList, Throwable: " + t.toString());
			}
		}
		return null;
	}
	
	private static Object getDexElements(Object pathListObj)
	{
		// dexElements is looked up on the runtime class of the path list object.
		return getField(pathListObj, pathListObj.getClass(), "dexElements");
	}
	
	// Returns null when the field is missing, inaccessible or read fails, so callers treat null as
	// failure.
	private static Object getField(Object instance, Class<?> classInstance, String fieldName)
	{
		try
		{
			Field field = classInstance.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(instance);
		}
		catch (Throwable t)
		{
			if (Utile.isDebug())
			{
				Utile.LogError(TAG, "getField, Throwable: " + t.toString());
			}
		}
		return null;
	}
	
	// Returns false instead of throwing, so the caller can record the error and fall back.
	private static boolean setField(Object instance, Class<?> classInstance, String fieldName, Object obj)
	{
		try
		{
			Field field = classInstance.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(instance, obj);
			return true;
		}
		catch (Throwable t)
		{
			if (Utile.isDebug())
			{
				Utile.LogError(TAG, "setField, Throwable: " + t.toString());
			}
		}
		return false;
	}

	// Returns a new array: lhs elements first, then rhs, with lhs's component type. Example:
	// lengths 2 and 3 give length 5, with rhs starting at index 2. If exactly one side is null,
	// the other is returned as is. Both null, or a copy failure, returns null.
	private static Object combineArray(Object arrayLhs, Object arrayRhs) 
	{
		if (arrayLhs == null && arrayRhs == null)
		{
			return null;
		}
		if (arrayLhs != null && arrayRhs == null)
		{
			return arrayLhs;
		}
		if (arrayLhs == null && arrayRhs != null)
		{
			return arrayRhs;
		}
		Object result = null;
		try
		{
			Class<?> componentType = arrayLhs.getClass().getComponentType();
			int lhsLength = Array.getLength(arrayLhs);
			int totalLength = lhsLength + Array.getLength(arrayRhs);
			result = Array.newInstance(componentType, totalLength);
			System.arraycopy(arrayLhs, 0, result, 0, lhsLength);
			System.arraycopy(arrayRhs, 0, result, lhsLength, totalLength - lhsLength);
		}
		catch (Throwable t)
		{
			if (Utile.isDebug())
			{
				Utile.LogError(TAG, "combineArray, Throwable: " + t.toString());
			}
		}
		return result;
	}
}
