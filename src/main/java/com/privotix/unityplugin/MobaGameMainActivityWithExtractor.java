/*
 * Unpacks the APK archive Resources.dat into the persistent assets path before handing off to the
 * inherited load steps. onCreate and the re-entry check CheckNeedReExtratResource look for the
 * _extractor_ flag file. If it is absent and the archive exists, they show a fading splash and
 * start Z7Extractor. The public Set* methods then feed count-based progress, which a 100 ms
 * Runnable animates on a clipped progress bar. On finish, the flag, onceflag.dat and
 * realversion.xml are written on the UI thread, and a full bar triggers CheckNextLoadStep once.
 * Before each check, CheckNeedDeleteExtractorFlag may remove the flag so extraction repeats, and
 * it swaps pending .new library files into place.
 */
package com.privotix.unityplugin;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.sdk.DeviceInformation;
import com.lanrevo.sdk.SDKReportClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Extends the base activity with the extraction flow and listens to its own splash fade
 * animations, so onAnimationEnd drives the move from splash to loading screen.
 */
public class MobaGameMainActivityWithExtractor extends MobaGameMainActivity implements Animation.AnimationListener {
    
    /**
     * Archive name checked with FileUtile.IsFileExist and handed to Z7Extractor.StartExtract; both
     * onCreate and CheckNeedReExtratResource skip extraction when it is absent.
     */
    private static String Z7RESOURCE_NAME = "Resources.dat";
    
    /**
     * Public static, so it applies to every instance; while true, dispatchKeyEvent swallows Back
     * key events.
     */
    public static boolean mDisableBackButton = true;
    
    /**
     * Tag handed to SDKReportClient.Init in onCreate.
     */
    private static String mUnityLogTAG = "JavaClass2";
    
    private Animation mAnimationFadeIn = null;
    private Animation mAnimationFadeOut = null;
    private View mViewSlpash = null;
    private Handler mHandler;
    private int mImageIndex = 0;
    /**
     * Clip drawable of the progress bar image, whose level runs 0 to 10000, the same units as
     * mCurrentProgress; null until ShowLoadAnimation sets it.
     */
    private ClipDrawable mProgressBar = null;
    /**
     * Displayed progress in drawable level units (10000 is a full bar); it only grows while the
     * Runnable ticks and is reset to 0 by ShowSplashScreen and ShowLoadAnimation.
     */
    private int mCurrentProgress = 0;
    private TextView mProgressBarLabel = null;
    /**
     * Percent reported by extraction: 0 to 99 while entries arrive and 100 only once
     * SetExtractorFinished runs; the Runnable speeds up while the bar is at or below it.
     */
    private int mTargetPercent = 0;
    /**
     * Set once the bar is full and CheckNextLoadStep has been queued, so that step is triggered
     * only once per loading screen.
     */
    private boolean mIsPercentChecked = false;

    /**
     * True from the start of an extraction until either the splash fade-out swaps in the loading
     * screen or extraction finishes; it also makes CheckNeedReExtratResource return true on
     * re-entry.
     */
    private boolean mNeedExtratDataAndShowLoadingAnimation = false;
    /**
     * True while Z7Extractor is running; guards SetExtractorFinished and suppresses
     * RenameUnityData in onStart and onResume.
     */
    private boolean mIsExtracting= false;
    /**
     * Full path of the _extractor_ flag file, whose presence means the archive was already
     * unpacked; set in onCreate and again in CheckNeedReExtratResource.
     */
    private String mExtratorPath = "";
    /**
     * Count of entries reported through SetExtractorProgress; divided by mAllNeedUnzipCnt it
     * yields mTargetPercent.
     */
    protected int mCurrentUnZipCnt = 0;
    // 此字段为需要解压的文件数量
    protected int mAllNeedUnzipCnt = 0;
    
    /**
     * Ticks every 100 ms on mHandler once ShowLoadAnimation posts it. It eases the bar toward
     * mTargetPercent and hands control to CheckNextLoadStep when the bar is full and extraction
     * has finished.
     */
    private  Runnable mRunnable = new Runnable() {
        
        @Override
        public void run()
        {
            // When m_bIsNoSpaceErrorShown is set, the tick returns without reposting, so the bar
            // stops for good.
            if(m_bIsNoSpaceErrorShown)
            {
                return;
            }
            
            mImageIndex++;
            // Base step of 25 levels per tick, so with nothing else added the bar creeps 0.25%
            // every 100 ms, even ahead of the target.
            mCurrentProgress += 25;
            if (mImageIndex == 6)
            {
                mImageIndex = 0;
            }
            
            mProgressBar.setLevel(mCurrentProgress);
            // Converts the level to a 0..1 fraction; for example 2025 gives 0.2025, shown as 20%.
            float percent = (float)mCurrentProgress * 1.0f / 10000.0f;
            if (percent >= 1.0f)
            {
                percent = 1.0f;
            }
            
            int displayPercent = (int)(percent * 100);
            // While the shown percent has not passed the target, the step grows by 100. At level
            // 2025 with target 40, 20 <= 40, so the level becomes 2125, 125 per tick in total.
            // Target 100 adds another 100.
            if (displayPercent <= mTargetPercent)
            {
                mCurrentProgress += 100;
                if (mTargetPercent == 100)
                {
                    mCurrentProgress += 100;
                }
            }
            
            // The label uses the percent computed before this tick's extra steps, so it trails the
            // level by up to one tick.
            mProgressBarLabel.setText(String.valueOf(displayPercent) + "%");

            int centerLocation = (int)((float)(mScreenWidth) * percent * mDensity);
            centerLocation = centerLocation - (int)(25.0f * mDensity);
            centerLocation = centerLocation < 0 ? 0 : centerLocation;
            if (centerLocation >= (mWidthPixels - (int)(50.0f * mDensity)))
            {
                centerLocation = (int)((float)mWidthPixels - 50.0f * mDensity);
            }
            
            if (Utile.isDebug ())
            {
                Utile.LogDebug ("MobaGameMainActivity", "mCurrentProgress = " + mCurrentProgress + "  mIsPercentChecked= " + mIsPercentChecked + "  mTargetPercent = " + mTargetPercent);
            }
            // Once extraction has finished, 500 more are added, so a tick at target 100 advances
            // 25+100+100+500 = 725 levels (about 7%) and fills an empty bar in 14 ticks.
            if (mTargetPercent >= 100)
            {
                mCurrentProgress += 500;
            }
            
            // All four conditions are needed: full level, not yet handed off, extraction finished
            // (target 100) and the inherited wait flag still set. That flag is cleared so no later
            // pass can trigger again. Any other case reposts the tick 100 ms later.
            if (mCurrentProgress >= 10000 && mIsPercentChecked == false && mTargetPercent >= 100 && mNeedWaitPercentFinished)
            {
                mIsPercentChecked = true;
                mNeedWaitPercentFinished = false;
                // CheckNextLoadStep is queued on the UI thread rather than called inside the tick,
                // and no repost follows, which ends the loop.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CheckNextLoadStep ();
                    }
                });
            }else
            {
                mHandler.postDelayed(this, 100);
            }
        }
    };
    
    /**
     * Returning true for KEYCODE_BACK consumes both the down and up events, so the activity never
     * sees Back while the flag is set; other keys take the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mDisableBackButton)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
            {  
                return true;  
            }
        }

        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Display metrics filled by InitScreenWidth; they stay zero until ShowLoadAnimation calls it.
     */
    protected int mWidthPixels = 0;
    protected int mHeightPixels = 0;
    protected float mDensity = 0;
    protected int mScreenWidth = 0;
    
    /**
     * Swaps in a pending update. If fileFullName + ".new" exists, the current file is moved to
     * ".tem" and deleted, then the .new file takes the original name, e.g. liblogic.bytes.new
     * becomes liblogic.bytes. Without a .new file nothing changes.
     */
    protected void RenameFile(String fileFullName)
    {
        String newVersionFullName = fileFullName + ".new";
        
        File f1 = new File(fileFullName);
        File fNewVersion = new File(newVersionFullName);
        if(fNewVersion.exists())
        {
            try
            {
                // A missing current file is only logged; the .new file is still renamed into place
                // below.
                if(f1.exists())
                {
                    String temName = fileFullName + ".tem";
                    File fTem = new File(temName);
                    f1.renameTo(fTem);
                    fTem.delete();
                }else
                {
                    if(Utile.isDebug())
                    {
                        Utile.LogDebug("MobaGameMainActivity" , "don't have " + fileFullName);
                    }
                }
            }catch(Exception ex)
            {
                Utile.LogDebug("MobaGameMainActivity", "rename failed:" + ex.toString());
                SDKReportClient.SendError("RenameFile 1:" + ex.toString());
            }
            
            // Runs in its own try so the rename is still attempted when removing the old file
            // threw.
            try
            {
                fNewVersion.renameTo(f1);
            }catch(Exception ex)
            {
                Utile.LogDebug("MobaGameMainActivity", "rename failed2 :" + ex.toString());
                SDKReportClient.SendError("RenameFile 2:" + ex.toString());
            }
        }else
        {
            if(Utile.isDebug())
            {
                Utile.LogDebug("MobaGameMainActivity" , "don't have " + newVersionFullName);
            }
        }
    }

    /**
     * Removes a "dragon" folder both under the persistent data path and under the app's internal
     * files directory; any exception is only printed, so startup continues.
     */
    protected void TryToDeleteUnity4()
    {
        try
        {
            FileUtile.DeleteFolder(DeviceEnvironment.GetPersistentDataPath() + "/dragon");
            // Reads the activity registered with ActivityInstanceManager, so SetupEnvironment must
            // have run first, as onCreate does before calling this.
            Context context = ActivityInstanceManager.GetCurrentActivity();
            String path = context.getFilesDir().getAbsolutePath();
            String newPath = path + "/dragon";
            if (!newPath.isEmpty())
            {
                FileUtile.DeleteFolder(newPath);
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Decides whether the _extractor_ flag must go, which forces a fresh extraction on the next
     * check, and promotes any .new logic and metadata files. Every Throwable is caught and
     * reported, leaving the flag as it was at that point.
     */
    protected void CheckNeedDeleteExtractorFlag()
    {
        try
        {
            File f = new File(mExtratorPath);
            String realVersionFull = DeviceEnvironment.GetPersistentAssetsDataPath() + "version/android/realversion.xml";
            File f2 = new File(realVersionFull);
            // realversion.xml is written only at the end of SetExtractorFinished, so a flag
            // without it is treated as an incomplete extraction and removed; the method then
            // returns without promoting .new files.
            if ( !f2.exists() && f.exists())
            {
                SDKReportClient.SendError("Delete Extractor Flag");
                Utile.LogDebug("MobaGameMainActivity", "Delete _extractor_ by realversion");
                //Rename
                String temName = mExtratorPath + "_temp";
                File fTem = new File(temName);
                f.renameTo(fTem);
                fTem.delete();
                return;
            }
            
            boolean needDelete = false;
            String logicFullName32 = DeviceEnvironment.GetPersistentAssetsDataPath() + "comlibs/armeabi-v7a/liblogic.bytes";
            String logicFullName64 = DeviceEnvironment.GetPersistentAssetsDataPath() + "comlibs/arm64-v8a/liblogic.bytes";
            String metaDataFullName = DeviceEnvironment.GetPersistentAssetsDataPath() + "UnityData/Managed/Metadata/global-metadata.dat";
            // Promotes pending .new copies of both logic libraries and the global metadata before
            // the per-architecture check, so a library swapped in just now counts as present.
            RenameFile(logicFullName32);
            RenameFile(logicFullName64);
            RenameFile(metaDataFullName);
            
            // Stays 0 if the native query throws, and then neither architecture branch runs and
            // the flag is kept.
            int architecture = 0;
            try
            {
                architecture = DeviceEnvironment.NativeGetCPUArchitecture();
            }catch(Throwable ex)
            {
                Utile.LogDebug("MobaGameMainActivity", ex.toString());
            }

            // For a native result of 2 the armeabi-v7a liblogic.bytes must exist, for 3 the
            // arm64-v8a one; an existing flag with the matching library missing is marked for
            // deletion.
            if(architecture == 2)
            {
                //Check 32-Bit
            	   if(f.exists())
                   {
            	       File fLogic32 = new File(logicFullName32);
            	       if(!fLogic32.exists())
                       {
                           Utile.LogDebug("MobaGameMainActivity", "Can't find " + logicFullName32);
                           needDelete = true; 
                           SDKReportClient.SendError("32 Bit Replace 64 bit");
                       }
                   }
            }
            else if(architecture == 3)
            {
                //Check 64-Bit
                if(f.exists())
                {
                    File fLogic64 = new File(logicFullName64);
                    if(!fLogic64.exists())
                    {
                        Utile.LogDebug("MobaGameMainActivity", "Can't find " + logicFullName64);
                        needDelete = true;
                        SDKReportClient.SendError("64 Bit Replace 32 bit");
                    }
                }
            }
            
            // Re-checks existence before deleting, with the same rename-to-_temp then delete step.
            if(needDelete && f.exists())
            {
                //Rename
                Utile.LogDebug("MobaGameMainActivity", "Delete _extractor_");
                String temName = mExtratorPath + "_temp";
                File fTem = new File(temName);
                f.renameTo(fTem);
                fTem.delete();
            }
            
        }catch(Throwable ex)
        {
            Utile.LogDebug("MobaGameMainActivity", ex.toString());
            SDKReportClient.SendError("Exception 1:" + ex.toString());
        }
    }
    
    /**
     * Creates the persistent data path, then dragon2017 and dragon2017/assets beneath it; mkdirs
     * also makes missing parents, and failures are only reported.
     */
    private  void CreateAssetsFolders()
    {
        try
        {
            File f = new File(DeviceEnvironment.GetPersistentDataPath());
            if(!f.exists())
            {
                f.mkdirs();
            }
            //创建文件夹 dragon2017/
            f = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2017");
            if(!f.exists())
            {
                f.mkdirs();
            }
            
            //创建文件夹 assets/
            f = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2017/assets");
            if(!f.exists())
            {
                f.mkdirs();
            }
            
        }catch(Throwable ex)
        {
            SDKReportClient.SendError("Exception 2 : " + ex.toString());
        }
        
    }
    
    /**
     * Re-entry check. Returns true while an extraction is under way or awaited, false when none is
     * needed (flag present or archive absent), and true after starting one. It repeats the
     * onCreate extraction start, including the splash and LoadDexFromAPK.
     */
    @Override
    protected boolean CheckNeedReExtratResource()
    {
        if (Utile.isDebug())
        {
            Utile.LogDebug("MobaGameMainActivity", "CheckNeedReExtratResource start");
        }
        
        // Checked before the wait flags, so during a live extraction this returns false, not true.
        if (mIsExtracting)
        {
            if (Utile.isDebug())
            {
                Utile.LogDebug("MobaGameMainActivity", "mIsExtracting is true");
            }
            return false;
        }
        
        // After the loading screen replaces the splash, mNeedExtratDataAndShowLoadingAnimation is
        // false, but mNeedWaitExtrat stays true until SetExtractorFinished, so re-entry still
        // returns true.
        if (mNeedWaitExtrat || mNeedExtratDataAndShowLoadingAnimation || mIsExtracting)
        {
            if (Utile.isDebug())
            {
                Utile.LogDebug("MobaGameMainActivity", "reenter CheckNeedReExtratResource");
            }
            return true;
        }
        
        mNeedWaitExtrat = false;
        mNeedExtratDataAndShowLoadingAnimation = false;
        mIsExtracting= false;
        mTargetPercent = 0;
        mIsPercentChecked = false;
        
        //这里初始化ActivityInstanceManager
        ActivityInstanceManager.SetupEnvironment (this);
        FileUtile.SetAssetManager(getAssets());
        
        // Runs before mExtratorPath is reassigned below, so it works on the path set earlier in
        // onCreate.
        CheckNeedDeleteExtractorFlag();
        
        mExtratorPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_";
        File extractorFlag = new File(mExtratorPath);
        if (extractorFlag.exists())
        {
            if (Utile.isDebug())
            {
                Utile.LogDebug("MobaGameMainActivity", "already have " + mExtratorPath);
            }
            return false;
        }
        
        //resource does't exist, just use default
        if ( ! FileUtile.IsFileExist(Z7RESOURCE_NAME))
        {
            if (Utile.isDebug())
            {
                Utile.LogDebug("MobaGameMainActivity", "don't have " + Z7RESOURCE_NAME);
            }
            return false;
        }
        

        //User don't have extractor flag, need extract resources and show load screen
        //开始显示启动画面
        mNeedWaitSplashFinished = true;
        ShowSplashScreen ();
        
        LoadDexFromAPK();

        mNeedWaitExtrat = true;
        
        if (Utile.isDebug())
        {
            Utile.LogDebug("MobaGameMainActivity", "Start unzip Resources.dat");
        }
        //启动解压动画
        mNeedExtratDataAndShowLoadingAnimation = true;
        mIsExtracting = true;
        mTargetPercent = 0;
        mIsPercentChecked = false;
        mNeedWaitPercentFinished = true;
        // The progress handler is bound to the calling thread's Looper, so this must run on a
        // thread that has one. The flags above are set first so SetExtractorFinished and the
        // splash listener see an extraction in progress.
        Z7Extractor.StartExtract(new ExtractProgressHandler(Looper.myLooper(), this), Z7RESOURCE_NAME);
        
        return true;
    }
    
    /**
     * Reporting is set up first so later errors can be sent. The IL2CPP probe is not fatal, and
     * ActivityInstanceManager and the asset manager are set up before any path or file helper
     * runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DeviceInformation.Init(getApplicationContext(), this);
        
        try
        {
            // The reporting client gets the LaunchLog shared preferences and the bundled
            // version.xml stream; an IOException opening that asset is only printed and startup
            // continues.
            SDKReportClient.Init(getSharedPreferences("LaunchLog", MODE_PRIVATE), getResources().getAssets().open("version/android/version.xml"), mUnityLogTAG);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        SDKReportClient.SendLogLite("Enter Application");
        if(Utile.isDebug())
        {
            Utile.LogDebug("MobaGameMainActivity" , "MobaGameMainActivityWithExtractor created");
        }
        
        mNeedWaitSplashFinished = true;
        mNeedExtratDataAndShowLoadingAnimation = false;
        mIsExtracting= false;
        
        //Check IL2CPP
        try
        {
            // Any Throwable from loading il2cpp or querying its version is logged as the MONO case
            // and reported, and startup continues.
            System.loadLibrary("il2cpp");
            DeviceEnvironment.NativeGetIL2CPPVersion();
        }catch(Throwable ex)
        {
            Utile.LogError("MobaGameMainActivity", "This is MONO version");
            SDKReportClient.SendError("JavaActivity LoadIL2CPP Error:" + ex.toString());
        }
        
        try
        {
            //这里初始化ActivityInstanceManager
            
            mNeedWaitExtrat = false;
            // Both wait flags start false and are raised only when extraction begins below.
            mNeedWaitPercentFinished = false;
            
            ActivityInstanceManager.SetupEnvironment (this);
            FileUtile.SetAssetManager(getAssets());
            
            // Set before CheckNeedDeleteExtractorFlag, which reads it.
            mExtratorPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_";

            //创建路径
            CreateAssetsFolders();

            CheckNeedDeleteExtractorFlag();

            TryToDeleteUnity4();

            //软件包内是否存在z7
            if ( ! FileUtile.IsFileExist(Z7RESOURCE_NAME))
            {
                // A missing archive is only reported; the else branch below then continues without
                // extraction.
                SDKReportClient.SendError(Z7RESOURCE_NAME + "NOT EXIST");
            }
            
            // Extraction starts only when the flag is absent and the archive exists; every other
            // case goes straight to the next load step.
            File extractorFlag = new File(mExtratorPath);
            //没有解压标记且存在z7资源文件
            if (extractorFlag.exists() == false && FileUtile.IsFileExist(Z7RESOURCE_NAME))
            {
                //开始显示启动画面
                mNeedWaitSplashFinished = true;
                ShowSplashScreen ();
                LoadDexFromAPK();

                mNeedWaitExtrat = true;
                
                //开始解压
                if (Utile.isDebug())
                {
                    Utile.LogDebug("MobaGameMainActivity", "Start unzip Resources.dat");
                }
                //启动解压动画
                mNeedExtratDataAndShowLoadingAnimation = true;
                mIsExtracting = true;
                mTargetPercent = 0;
                mIsPercentChecked = false;
                mNeedWaitPercentFinished = true;
                Z7Extractor.StartExtract(new ExtractProgressHandler(Looper.myLooper(), this), Z7RESOURCE_NAME);
            //如果不用解压
            }else
            {
                //直接载入unity
                if (Utile.isDebug())
                {
                    Utile.LogDebug("MobaGameMainActivity", "Don't need unzip Resources,cause already did!");
                }
                // No splash is shown on this path, so its wait flag is cleared before
                // CheckNextLoadStep; RenameUnityData and LoadDexFromAPK follow in that order.
                mNeedWaitSplashFinished = false;
                CheckNextLoadStep();
                RenameUnityData();
                LoadDexFromAPK();
            }
        }catch(Exception ex)
        {
            Utile.LogError("MobaGameMainActivity", "Exception at Create: " + ex.toString());
            ShowErrorDialog(ex.toString());
            SDKReportClient.SendError("onCreate 2:" + ex.toString());
        }catch(UnsatisfiedLinkError ex)
        {
            // UnsatisfiedLinkError is an Error, not an Exception, so the catch above misses it;
            // here it is reported and LoadDexFromAPK still runs.
            SDKReportClient.SendError("onCreate 3:" + ex.toString());
            Utile.LogError("MobaGameMainActivity", "This is MONO version");
            LoadDexFromAPK();
        }
    }

    /**
     * Nothing is renamed here. When UnityData/ exists as a directory, UnityData_NEW/ is deleted
     * and CopyDirectory is called with UnityData first and UnityData_NEW second. It runs from
     * onCreate, onStart, onResume and after extraction, so it can repeat several times per launch;
     * failures are only reported.
     */
    protected void RenameUnityData()
    {
        try
        {
            String unityData_New_Path = DeviceEnvironment.GetPersistentAssetsDataPath() + "UnityData_NEW" + "/";
            String unityData_Path = DeviceEnvironment.GetPersistentAssetsDataPath() + "UnityData" + "/";
            
            File fromFile=new File(unityData_New_Path);
            File toFile=new File(unityData_Path) ;
            
            if(toFile.exists() && toFile.isDirectory()) //目标目录如果存在
            {
                DirectoryUtil.DeleteDirectory(fromFile);
                DirectoryUtil.CopyDirectory(toFile, fromFile);
            }
        }catch(Exception e) // 捕捉异常
        {
            SDKReportClient.SendError("RenameUnityData 1:" + e.toString());
            Utile.LogError("MobaGameMainActivity", "RenameUnityData: " + e.toString());
        }
    }
    
    //解压失败要做的东西
    public void SetExtractorError(String error)
    {
        if (Utile.isDebug())
        {
            Utile.LogError("MobaGameMainActivity", "Exception Error: " + error);
        }
        // Every extraction error, whatever its cause, is reported and answered with
        // ShowNoSpaceError.
        SDKReportClient.SendError("Extract Error:" + error);
        ShowNoSpaceError();
    }
    
    /**
     * Must arrive before SetExtractorProgress for the percentages to mean anything; the value is
     * kept for the whole extraction.
     */
    public void SetExtractTotalCount(int cnt)
    {
        mAllNeedUnzipCnt = cnt;
        if (Utile.isDebug())
        {
            Utile.LogError("MobaGameMainActivity", "mAllNeedUnzipCnt is " + mAllNeedUnzipCnt);
        }
    }
    
    //更新解压后的资源
    public void SetExtractorProgress(String entryName)
    {
        mCurrentUnZipCnt++;
        // For example, 37 of 50 entries gives 74. With no total set, the float division yields
        // infinity, which casts to Integer.MAX_VALUE and is clamped to 99 below.
        mTargetPercent = (int)((mCurrentUnZipCnt * 100.0f) / mAllNeedUnzipCnt);
        // Capped at 99 so only SetExtractorFinished can set 100, which is what lets the Runnable
        // fill the bar and hand off.
        if (mTargetPercent >= 100)
        {
            mTargetPercent = 99;
            if (Utile.isDebug())
            {
                Utile.LogError("MobaGameMainActivity", "ExtractorProgress is 100");
            }
        }
    }
    
    public  void SetExtractorFinished()
    {
        // Ignored unless an extraction is in progress; the actual work is posted to the UI thread
        // below.
        if ( ! mIsExtracting )
        {
            return;
        }
        
        try
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsPercentChecked = false;
                    mIsExtracting= false;
                    mNeedWaitExtrat = false;
                    // Clearing this means that if the splash fade-out has not ended yet,
                    // onAnimationEnd takes the CheckNextLoadStep branch and the loading screen is
                    // never shown.
                    mNeedExtratDataAndShowLoadingAnimation = false;
                    mIsExtracting= false;
                    // Setting 100 lets the progress Runnable add its larger steps, reach 10000 and
                    // queue CheckNextLoadStep.
                    mTargetPercent = 100;
                    try
                    {                        
                        //需要把UnityData数据拷贝一份
                        RenameUnityData();
                        File flg = new File(mExtratorPath);
                        // The flag file gets one byte (1) appended after createNewFile; this class
                        // only ever checks whether it exists.
                        flg.createNewFile();
                        FileOutputStream fout = new FileOutputStream(flg, true);
                        try
                        {
                            fout.write(1);
                        }
                        finally
                        {
                            fout.close();
                        }
                        
                        try
                        {
                            // onceflag.dat gets the same one-byte marker; a failure here shows the
                            // no-space error, but the realversion.xml copy below still runs.
                            File dataFlag = new File(DeviceEnvironment.GetPersistentDataPath() + "/onceflag.dat");
                            dataFlag.createNewFile();
                            FileOutputStream fout2 = new FileOutputStream(dataFlag, true);
                            try
                            {
                                fout2.write(1);
                            }
                            finally
                            {
                                fout2.close();
                            }
                        }
                        catch (Exception e)
                        {
                            ShowNoSpaceError();
                        }
                        
                        // realversion.xml must reach the persistent path, or
                        // CheckNeedDeleteExtractorFlag deletes the flag on the next check and
                        // extraction repeats.
                        boolean copyResult = Utils.CopyAsset(getAssets(), "version/android/realversion.xml", DeviceEnvironment.GetPersistentAssetsDataPath() + "version/android", "realversion.xml");
                        if (!copyResult)
                        {
                            ShowNoSpaceError();
                        }
                        
                    }
                    catch (Exception ex)
                    {
                        Utile.LogError("MobaGameMainActivity", "Exception at SetExtractorFinished:" + ex.toString());
                        SDKReportClient.SendError("SetExtractorFinished 1:" + ex.toString());
                        ShowNoSpaceError();
                    }
                    
                    if (Utile.isDebug())
                    {
                        Utile.LogDebug("MobaGameMainActivity", "set mTargetPercent to 100");
                    }
                    
                    
                    try
                    {
                        // A notification is queued only when the app is not in the foreground at
                        // the moment extraction ends.
                        if(Utile.isAppInForeground(MobaGameMainActivityWithExtractor.this, getPackageName()) == false)
                        {
                            String pkgName=getPackageName();
                            Context context = MobaGameMainActivityWithExtractor.this;
                                if(Utile.isDebug())
                                {
                                    Utile.LogWarn("MobaGameMainActivity" , "extractor finished, create background push notification");
                                }
                                
                                PushNotification.getInstance().init(MobaGameMainActivityWithExtractor.this);            
                                
                                HashMap<String , String> message = new HashMap<String , String>();
                                message.put("name", "99");
                                
                                try
                                {
                                    // getIdentifier returns 0 for a missing resource and
                                    // getString(0) then throws, so the catch falls back to a fixed
                                    // title; the body below works the same way.
                                    int appNameId = context.getResources().getIdentifier("app_name", "string", pkgName);
                                    String localTitle = context.getResources().getString(appNameId);
                                    message.put("title", localTitle);
                                }catch(Throwable tt)
                                {
                                    message.put("title", "Mobile Legends: Bang Bang");
                                }
                                
                                try
                                {
                                    int bodyId = context.getResources().getIdentifier("resource_unpack_finished_push", "string", pkgName); 
                                    String localBody = context.getResources().getString(bodyId);
                                    message.put("body", localBody);
                                }catch(Throwable tt)
                                {
                                    message.put("body", "Resources extract completed. Log in the game now!>>>");
                                }
                                // The remaining fields go as strings to
                                // PushNotifacationManager.AddPush, which decides what they mean.
                                message.put("delay", "1");
                                
                                message.put("repeat", "false");
                                message.put("priority" , "2");
                                message.put("sound", "");
                                message.put("badge", "1");
                                
                                PushNotifacationManager.AddPush(message);
                        }
                    }catch(Throwable ex)
                    {
                        if (Utile.isDebug())
                        {
                            Utile.LogError ("MobaGameMainActivity", "Throwable at background push notification: " + ex.toString());
                        }
                        SDKReportClient.SendError("Throwable at background push notification: " + ex.toString());
                    }
                }
            });
        }catch(Exception e)
        {
            ShowErrorDialog(e.toString());
            Utile.LogError("MobaGameMainActivity", "Exception at SetExtractorFinished:" + e.toString());
            SDKReportClient.SendError("SetExtractorFinished 2:" + e.toString());
        }
    }
    
    /**
     * RenameUnityData is skipped while extracting; SetExtractorFinished calls it once extraction
     * completes.
     */
    public void onStart()
    {
        super.onStart();
        if (mIsExtracting)
        {
            return;
        }
        RenameUnityData();
    }
    
    /**
     * Same guard as onStart, so returning to the app mid-extraction leaves UnityData_NEW alone.
     */
    public void onResume()
    {
        super.onResume();
        if (mIsExtracting)
        {
            return;
        }
        RenameUnityData();
    }
    
    public void onPause()
    {
        super.onPause();
    }
    
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }
    
    //动画
    @Override
    public void onAnimationEnd(Animation animation)
    {
        // The end of the fade-in chains straight into the fade-out on the same splash view.
        if (animation == mAnimationFadeIn)
        {
            mViewSlpash.startAnimation(mAnimationFadeOut);
        }
        else if (animation == mAnimationFadeOut)
        {
            // After fade-out, a still-pending extraction swaps in the loading screen and clears
            // its flag. Otherwise, with no extraction or one already finished, the next load step
            // runs directly.
            mNeedWaitSplashFinished = false;
            if (mNeedExtratDataAndShowLoadingAnimation)
            {
                if (Utile.isDebug())
                {
                    Log.d("MobaGameMainActivity", "Wait extract");
                }
                mViewSlpash.setVisibility(View.INVISIBLE);
                ShowLoadAnimation ();
                mNeedExtratDataAndShowLoadingAnimation = false;
            }else
            {
                if (Utile.isDebug())
                {
                    Log.d("MobaGameMainActivity", "Go to next step");
                }
                CheckNextLoadStep();
                mViewSlpash.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
    
    @Override
    public void onAnimationStart(Animation animation)
    {
    }
    
    //延时执行动画
    void PostDelayAnimation(final int id, int delay)
    {
        // The Handler binds to the calling thread's Looper. After delay ms, the position_animation
        // animator is inflated fresh and run on the ImageView with the given id.
        Handler handler2s = new Handler();
        handler2s.postDelayed(new Runnable() {
            public void run() {
                Animator alarmSet = AnimatorInflater.loadAnimator(MobaGameMainActivityWithExtractor.this, R.anim.position_animation); 
                alarmSet.setTarget((ImageView)findViewById(id));
                alarmSet.start();
            }
        }, delay); 
    }
    
    /**
     * Margins change only when the view's layout params support them; otherwise the call does
     * nothing.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }
    
    /**
     * Stores raw metrics and the width in dp, e.g. 1080 pixels at density 3.0 gives mScreenWidth
     * 360.
     */
    protected void InitScreenWidth()
    {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics ();
        wm.getDefaultDisplay ().getMetrics (outMetrics);
        mWidthPixels = outMetrics.widthPixels;
        mHeightPixels = outMetrics.heightPixels;
        mDensity = outMetrics.density;
        mScreenWidth = (int)(mWidthPixels / mDensity);
    }
    
    /**
     * Resets the progress level, shows the splash layout and starts its fade-in; onAnimationEnd
     * then runs the fade-out and the hand-off.
     */
    void ShowSplashScreen()
    {
        if (Utile.isDebug())
        {
            Log.d("MobaGameMainActivity", "ShowSplashScreen");
        }
        
        mCurrentProgress = 0;
        setContentView(R.layout.splash_screen);
        mViewSlpash = findViewById(R.id.my_relative_layout_id);

        // If the root view is missing, no animation starts, and the listener-driven hand-off in
        // onAnimationEnd never happens.
        if(mViewSlpash == null)
        {
            Log.d("MobaGameMainActivity", "mViewSlpash is nill");
            return;
        }
        mViewSlpash.setAlpha(1.0f);
        mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        mViewSlpash.startAnimation(mAnimationFadeIn);
        // The listeners are attached in the same UI-thread turn as startAnimation, before any
        // frame runs the animation, so the end callbacks still arrive.
        mAnimationFadeIn.setAnimationListener(this);
        mAnimationFadeOut.setAnimationListener(this);
    }
    
    /**
     * Called from the splash fade-out while extraction is still running; it sets up the bar and
     * starts the 100 ms Runnable, which drives the rest.
     */
    void ShowLoadAnimation()
    {
        if (Utile.isDebug())
        {
            Log.d("MobaGameMainActivity", "ShowLoadAnimation");
        }

        InitScreenWidth();
        setContentView(R.layout.extrat_screen);
        Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        View view = findViewById(R.id.extrator_parent);
        view.startAnimation(fadeIn);
        
        // Casts the progress_bar image's drawable to ClipDrawable, which throws if it is any other
        // kind.
        mProgressBar = (ClipDrawable) ((ImageView)findViewById(R.id.progress_bar)).getDrawable();
        mProgressBar.setLevel(0);
        mCurrentProgress = 0;
        mIsPercentChecked = false;
        mTargetPercent = 0;
        mProgressBar.setLevel(0);
        mProgressBarLabel = (TextView)findViewById(R.id.progress_number_label);
        // A new Handler on the UI thread's Looper; the Runnable reposts itself through mHandler,
        // so this must exist before the first tick.
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 100);
    }
}
