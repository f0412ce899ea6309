/*
 * Copies a native library for the configured CPU architecture into an app-private directory and
 * can then load it. The source is the persistent download folder if the file exists there,
 * otherwise a "comlibs" path checked and read through FileUtile, and the copy is named
 * "<name>.so". SetCPUArchitecture should run first, because the architecture picks the source
 * subfolder. LoadSO and CopySOToApplib store the Activity in a static field that
 * GetApplibDirectory reads, so path lookups work only after one of them has run. CopySOToApplib
 * records how far it got in m_iCopySoToApplibErrorCode, and LoadSO also loads the copy and then
 * deletes it.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import com.lanrevo.sdk.SDKReportClient;

import java.io.File;
import java.io.FileOutputStream;

public class DynamicSOLoader
{
	// 0 begin, 1 dynamic folder, 10 apk folder
	// 2 copying from dynamic folder, 3 copying file, 100 so not found
	public static int m_iCopySoToApplibErrorCode = 0;

	private enum CPUArchitecture
	{
		ARCH_UNKNOWN, ARCH_X86, ARCH_ARMV7, ARCH_ARMV64
	};

	/**
	 * Stays ARCH_UNKNOWN until SetCPUArchitecture receives 1, 2 or 3; a rejected value leaves the
	 * previous setting in place.
	 */
	private static CPUArchitecture mStaticCPUArchitecture = CPUArchitecture.ARCH_UNKNOWN;
	private static String TAG = "DYSO";

	/**
	 * Codes are 1 for x86, 2 for armv7 and 3 for arm64; any other value logs an error and returns
	 * false without touching the current architecture.
	 */
	public static boolean SetCPUArchitecture(int iCpuInfo)
	{
		if (iCpuInfo == 1)
		{
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "Setup cpu architecture: x86");
			}
			mStaticCPUArchitecture = CPUArchitecture.ARCH_X86;
			return true;
		}
		else if (iCpuInfo == 2)
		{
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "Setup cpu architecture: armv7");
			}
			mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV7;
			return true;
		}
		else if (iCpuInfo == 3)
		{
			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "Setup cpu architecture: armv64");
			}
			mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV64;
			return true;
		}

		Utile.LogError(TAG, "Setup wrong architecture :" + iCpuInfo);
		return false;
	}

	/**
	 * Returns the same codes SetCPUArchitecture accepts, or 0 while the architecture is still
	 * unknown.
	 */
	public static int GetCPUArchitecture()
	{
		if (mStaticCPUArchitecture == CPUArchitecture.ARCH_X86)
		{
			return 1;
		}
		else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7)
		{
			return 2;
		}
		else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64)
		{
			return 3;
		}

		return 0;
	}

	/**
	 * Returns false both when the file is absent and when the check throws, so callers cannot tell
	 * the two apart.
	 */
	private static boolean IsFileExists(String strFilePath)
	{
		try
		{
			java.io.File target = new java.io.File(strFilePath);

			if (!target.exists())
			{
				Utile.LogError("Check File Failed: " + strFilePath);
				return false;
			}
			else
			{
				if (Utile.isDebug())
				{
					Utile.LogDebug("File IS OK " + strFilePath);
				}

				return true;
			}
		}
		catch (Throwable ev)
		{
			Utile.LogError(TAG, "7:" + ev.toString());
			return false;
		}
	}

	public static boolean CopySdcardFile(String fromFile, String toFile)
	{
		try
		{
			// Set before either stream opens, so a failure anywhere in the copy leaves 3 recorded.
			m_iCopySoToApplibErrorCode = 3;

			java.io.FileInputStream fosfrom = new java.io.FileInputStream(
					fromFile);
			// The nested finally blocks close the output before the input even when a read or
			// write throws; on such a failure the destination may be left partly written.
			try
			{
				java.io.FileOutputStream fosto = new java.io.FileOutputStream(
						toFile);
				try
				{
					byte bt[] = new byte[1024000];
					int c;
					while ((c = fosfrom.read(bt)) != -1)
					{
						fosto.write(bt, 0, c);
					}
				}
				finally
				{
					fosto.close();
				}
			}
			finally
			{
				fosfrom.close();
			}
			if (Utile.isDebug())
			{
				Utile.LogDebug(fromFile + " TO " + toFile);
			}

			return true;
		}
		catch (Throwable ev)
		{
			Utile.LogError(TAG, "6:" + ev.toString());
			SDKReportClient.SendError("CopySdcardFile EX:" + ev.toString());
			return false;
		}
	}

	/**
	 * With an unknown architecture this returns an empty string, so paths become "comlibs" + name
	 * + ".bytes" with no separator; with ARMV7 and name "foo" the APK path is
	 * "comlibs/armeabi-v7a/foo.bytes".
	 */
	private static String GetPrefixFolderNameByPlatform()
	{
		String strPrefixFolderName = "";

		if (mStaticCPUArchitecture == CPUArchitecture.ARCH_X86)
		{
			strPrefixFolderName = "/x86/";
		}
		else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7)
		{
			strPrefixFolderName = "/armeabi-v7a/";
		}
		else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64)
		{
			strPrefixFolderName = "/arm64-v8a/";
		}
		else
		{
			Log.e(TAG, "unkown cpu architecture");
		}

		return strPrefixFolderName;
	}

	private static String GetAPKSOPath(String strSOName)
	{
		return "comlibs" + GetPrefixFolderNameByPlatform() + strSOName
				+ ".bytes";
	}

	private static String GetDynamicDownloadFolderPath(String strSOName)
	{
		return DeviceEnvironment.GetPersistentAssetsDataPath()
				+ "/comlibs" + GetPrefixFolderNameByPlatform() + strSOName + ".bytes";
	}

	/**
	 * A missing file is reported through SDKReportClient even though both callers then fall back
	 * to the APK copy.
	 */
	private static boolean HasSOInDynamicDownloadFolder(String strSOName)
	{
		try
		{
			String strDestFileNamePath = GetDynamicDownloadFolderPath(strSOName);

			if (Utile.isDebug())
			{
				Utile.LogDebug(TAG, "check:" + strDestFileNamePath);
			}

			boolean bExist = IsFileExists(strDestFileNamePath);

			if (!bExist)
			{
				SDKReportClient.SendError("Can't find so:" + strDestFileNamePath);
			}

			return bExist;
		}
		catch (Throwable ev)
		{
			Utile.LogError(TAG, "5:" + ev.toString());
			SDKReportClient.SendError("HasSOInDynamicDownloadFolder EX:" + ev.toString());
			return false;
		}
	}

	private static boolean CopyDynamicDownloadFolderSO2Applib(String strSOName)
	{
		try
		{
			// CopySdcardFile overwrites this with 3 once the copy itself starts.
			m_iCopySoToApplibErrorCode = 2;

			if (Utile.isDebug())
			{
				Utile.LogDebug("Copy " + strSOName + " Start");
			}

			String strFilePath = GetDynamicDownloadFolderPath(strSOName);
			String strDstFilePath = GetApplibPath(strSOName);
			if (Utile.isDebug())
			{
				Utile.LogDebug(strFilePath + " TO1 " + strDstFilePath);
			}

			return CopySdcardFile(strFilePath, strDstFilePath);
		}
		catch (Throwable ev)
		{
			Utile.LogError(TAG, "4:" + ev.toString());
			SDKReportClient.SendError("CopyDynamicDownloadFolderSO2Applib EX:" + ev.toString());
			return false;
		}
	}

	private static boolean HasSOInAPK(String strSOName)
	{
		String strFileInApkPath = GetAPKSOPath(strSOName);

		if (Utile.isDebug())
		{
			Utile.LogDebug(TAG, "check apk:" + strFileInApkPath);
		}
		return FileUtile.IsFileExist(strFileInApkPath);
	}

	/**
	 * Reads the whole file into memory and writes it in one call; failures are logged but not sent
	 * to SDKReportClient.
	 */
	private static boolean CopyAPKSO2ApplibWithPath(String strSOName, String strDstFilePath)
	{
		try
		{
			byte[] arrBytes = FileUtile.ReadFile(GetAPKSOPath(strSOName));
			FileOutputStream fos = new FileOutputStream(strDstFilePath);
			try
			{
				fos.write(arrBytes);
			}
			finally
			{
				fos.close();
			}
		}
		catch (Throwable ev)
		{
			Utile.LogError(TAG, "3:" + ev.toString());
			return false;
		}
		return true;
	}

	private static boolean CopyAPKSO2Applib(String strSOName)
	{
		try
		{
			String strDstFilePath = GetApplibPath(strSOName);
			return CopyAPKSO2ApplibWithPath(strSOName, strDstFilePath);
		}
		catch (Throwable ev)
		{
			Utile.LogError(TAG, "3:" + ev.toString());
			SDKReportClient.SendError("CopyAPKSO2Applib EX:" + ev.toString());
			return false;
		}
	}

	/**
	 * The existence check turns a missing copy into a logged false; errors thrown by System.load
	 * are also caught and give false.
	 */
	private static boolean LoadSOInApplib(String strSOName)
	{
		try
		{
			String strFilePath = GetApplibPath(strSOName);
			if (!IsFileExists(strFilePath))
			{
				Utile.LogError(TAG, "Can't find so at path " + strFilePath);
				return false;
			}

			System.load(strFilePath);
		}
		catch (Throwable ev)
		{
			Utile.LogError(TAG, "2:" + ev.toString());
			return false;
		}

		return true;
	}

	private static void DeleteApplib(String strSOName)
	{
		try
		{
			String strFilePath = GetApplibPath(strSOName);
			java.io.File target = new java.io.File(strFilePath);

			if (target.exists())
			{
				// The result of delete is ignored, so a file that cannot be removed stays behind
				// silently.
				target.delete();
			}
		}
		catch (Throwable ev)
		{
			Utile.LogError(TAG, "22:" + ev.toString());
		}
	}

	private static Activity mCurrentActivity;// set in LoadSO and CopySOToApplib

	// 获得动态库的目录
	public static String GetApplibDirectory()
	{
		// Runs outside the try block and relies on mCurrentActivity having been set by LoadSO or
		// CopySOToApplib; Context.getDir creates the directory if needed.
		String strAppLibPath = mCurrentActivity.getDir("libs", mCurrentActivity.MODE_PRIVATE).getAbsolutePath();
		try
		{
			File pathFile=new File(strAppLibPath);

			if(pathFile.exists())
			{
				return strAppLibPath;
			}

            // mkdir creates only the last path segment and returns false if the parent is missing.
            if(pathFile.mkdir())
			{
				return strAppLibPath;
			}

			// fall back to "lib"; if that also fails, the "libs" path is returned
			String strAltLibPath = mCurrentActivity.getDir("lib", mCurrentActivity.MODE_PRIVATE).getAbsolutePath();
			File altPathFile=new File(strAltLibPath);

			if(altPathFile.exists())
			{
				return strAltLibPath;
			}

            if(altPathFile.mkdir())
			{
				return strAltLibPath;
			}

		}
		catch(Exception ignored)
		{
		}

		return strAppLibPath;
	}

	/**
	 * For name "foo" this gives "<applib directory>/foo.so", the name both copy paths write and
	 * LoadSOInApplib loads.
	 */
	public static String GetApplibPath(String strSOName)
	{
		String strApplibPath = DynamicSOLoader.GetApplibDirectory();
		return strApplibPath + "/" + strSOName + ".so";
	}

	/**
	 * Returns the copy result, so a library that is found but fails to copy returns false without
	 * the "Can't find SO" log. For a download-folder hit, the code moves 1, 2, 3 as the copy
	 * proceeds; for the APK source it ends at 10. An exception skips to the log and returns false,
	 * keeping whatever code was last set.
	 */
	public static boolean CopySOToApplib(String strSOName,
										 Activity currentActivity)
	{
		m_iCopySoToApplibErrorCode = 0;

		try
		{
			mCurrentActivity = currentActivity;
			if (HasSOInDynamicDownloadFolder(strSOName))
			{
				m_iCopySoToApplibErrorCode = 1;
				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "dynamic load .so from RW folder");
				}
				return CopyDynamicDownloadFolderSO2Applib(strSOName);
			}
			if (HasSOInAPK(strSOName))
			{
				m_iCopySoToApplibErrorCode = 10;
				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "dynamic load .so from APK folder");
				}

				return CopyAPKSO2Applib(strSOName);
			}

			m_iCopySoToApplibErrorCode = 100;
		}
		catch (Throwable ev)
		{
			Utile.LogError(TAG, "1:" + ev.toString());
			SDKReportClient.SendError("CopySOToApplib EX:" + ev.toString());
		}

		Utile.LogError(TAG, "Can't find SO " + strSOName);
		return false;
	}

	/**
	 * Unlike CopySOToApplib, the copy results are ignored, so loading is attempted even after a
	 * failed copy and succeeds only if some file already sits at the applib path. Errors are only
	 * logged and nothing is returned to the caller.
	 */
	public static void LoadSO(String strSOName, Activity currentActivity)
	{
		try
		{
			mCurrentActivity = currentActivity;
			if (HasSOInDynamicDownloadFolder(strSOName))
			{
				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "dynamic load .so from RW folder");
				}

				CopyDynamicDownloadFolderSO2Applib(strSOName);
			}
			else if (HasSOInAPK(strSOName))
			{
				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "dynamic load .so from APK folder");
				}

				CopyAPKSO2Applib(strSOName);
			}
			else
			{
				Utile.LogError(TAG, "Can't find SO " + strSOName);
				return;
			}

			LoadSOInApplib(strSOName);
			// Runs whether or not the load succeeded, so the copied file never persists between
			// calls.
			DeleteApplib(strSOName);
		}
		catch (Throwable ev)
		{
			Log.e(TAG, "1:" + ev.toString());
		}
	}
}
