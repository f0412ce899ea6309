/*
 * Lets Unity get a square image from the camera or the gallery, cropped by the system crop
 * activity and saved under a caller-given directory. Unity first calls SetImageHelper or Init to
 * set the activity and the receiving GameObject, then calls TakePhoto or OpenAlbum. The host
 * activity must forward its results to onActivityResult, which uses request code 11 for the
 * camera, 12 for the gallery and 13 for the crop. A camera or gallery result starts
 * startPhotoZoom, and the crop result is copied or scaled into mSaveDir. The path, or an empty
 * string, is then sent to Unity through UnitySendMessage. All state is static, so only one flow
 * should be running at a time.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SDKImageHelper {
    private static final String SAVE_FILE_NAME = "sdk_image.jpg";
    private static final String SAVE_HDFILE_NAME = "sdk_image_hd.jpg";
    private static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * mGameObjectName names the Unity object that receives OnGetImage and OnGetHDImage; mActivity
     * must be set before any photo call, or the calls that use it fail and the error is only
     * logged.
     */
    private static String TAG = "SDKImageHelper";
    private static String mGameObjectName = "SDKImageHelper";
    private static String mSaveDir = "";
    /**
     * mCropSize is used as outputX/outputY for the crop. The 150 default is replaced only when a
     * call passes cropHD as true.
     */
    private static int mCropSize = 150;
    private static boolean mCropHDImage = false;
    private static Activity mActivity;
    private static File mTempFile;
    private static File mCropFile;

    public static void SetImageHelper(String gameObjectName) {
        mActivity = UnityPlayer.currentActivity;
        mGameObjectName = gameObjectName;
    }

    /**
     * 调用 系统相机
     * <p>
     * cropSize: (目前版本只支持cropSize为正方形)图片裁剪尺寸
     *
     * @param saveDir   : 最终图片保存目录
     * @param cropHD    : 保存高清图片
     * @param cropsize: 裁减图片大小，裁减长宽相同
     */
    public static void TakePhoto(String saveDir, boolean cropHD, int cropsize) {
        // With cropHD false the cropsize argument is ignored, and the size from an earlier HD
        // call, or 150, stays in effect.
        mSaveDir = saveDir;
        mCropHDImage = cropHD;
        if (mCropHDImage) {
            mCropSize = cropsize;
        }
        // A single trailing separator is stripped, so "/data/pics/" becomes "/data/pics" and the
        // later mSaveDir + "/" + name has one separator.
        if (mSaveDir.endsWith("/") || mSaveDir.endsWith("\\")) {
            mSaveDir = mSaveDir.substring(0, mSaveDir.length() - 1);
        }

        try {
            // The camera writes its full photo into this file through EXTRA_OUTPUT, so the code 11
            // result is read from mTempFile and not from the returned intent.
            mTempFile = createCacheFile("temp_image.jpg");
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = AndroidUtile.GetFileUri(mActivity, mTempFile);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Request code 11 is matched in onActivityResult to start the crop on mTempFile.
            mActivity.startActivityForResult(Intent.createChooser(captureIntent, "Take Picture"), 11);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "TakePhoto, error: " + e.toString());
            }
        }
    }

    /**
     * 调用 系统相册
     * <p>
     * cropSize: (目前版本只支持cropSize为正方形)图片裁剪尺寸
     *
     * @param saveDir   : 最终图片保存目录
     * @param cropHD    : 保存高清图片
     * @param cropsize: 裁减图片大小，裁减长宽相同
     */
    public static void OpenAlbum(String saveDir, boolean cropHD, int cropsize) {
        mSaveDir = saveDir;
        mCropHDImage = cropHD;
        if (mCropHDImage) {
            mCropSize = cropsize;
        }
        if (mSaveDir.endsWith("/") || mSaveDir.endsWith("\\")) {
            mSaveDir = mSaveDir.substring(0, mSaveDir.length() - 1);
        }

        try {
            // The gallery returns the chosen image's content Uri in the result intent, which
            // onActivityResult passes to the crop step under code 12.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            mActivity.startActivityForResult(Intent.createChooser(intent, "Phone Gallery"), 12);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "OpenAlbum, error: " + e.toString());
            }
        }
    }

    /**
     * Must be called by the host activity's own onActivityResult. A code that is not 11, 12 or 13
     * falls through every branch and does nothing.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        }
        // A cancelled camera, gallery or crop step ends the flow without any Unity message.
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        // The camera's result intent is not used, because the photo was written to mTempFile.
        if (requestCode == 11) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onActivityResult, requestCode: Utile.PHOTOHRAPH");
            }
            //调用裁减
            startPhotoZoom(AndroidUtile.GetFileUri(mActivity, mTempFile));
        } else if (requestCode == 12) {
            if (data != null) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onActivityResult, requestCode: Utile.PHOTOZOOM");
                }
                //调用裁减
                startPhotoZoom(data.getData());
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "onActivityResult, requestCode: Utile.PHOTOZOOM, data is null");
                }
            }
        } else if (requestCode == 13) {
            // The HD branch produces two files: a small re-encoded copy as sdk_image.jpg and a
            // byte copy of the crop output as sdk_image_hd.jpg, each reported in a separate
            // message.
            if (mCropHDImage) {
                File cropFile = createNewFile(mSaveDir, SAVE_FILE_NAME);
                File hdCopyFile = createNewFile(mSaveDir, SAVE_HDFILE_NAME);
                //保存截取图片，保存为指定大小
                Bitmap bitmap = GetBitmapFromPath(mCropFile.getAbsolutePath(), 150, 150);
                // A crop that cannot be decoded gives a null bitmap, which is not saved.
                boolean saved = bitmap != null && SaveBitmap(bitmap, cropFile);
                String path = "";
                // An empty path tells Unity the small image was not saved.
                if (saved) {
                    path = mSaveDir + "/" + SAVE_FILE_NAME;
                }
                // Unity receives the full path, e.g. "/data/pics/sdk_image.jpg", or "" when saving
                // failed.
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetImage", path);

                //复制原图相应高清版本
                boolean ret = copyFile(mCropFile, hdCopyFile);
                path = "";
                if (ret) {
                    path = mSaveDir + "/" + SAVE_HDFILE_NAME;
                }
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetHDImage", path);
            } else {
                // Without HD, the crop output, already mCropSize square, is copied byte for byte
                // with no decoding.
                File cropFile = createNewFile(mSaveDir, SAVE_FILE_NAME);
                boolean ret = copyFile(mCropFile, cropFile);
                String path = "";
                if (ret) {
                    path = mSaveDir + "/" + SAVE_FILE_NAME;
                }
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetImage", path);
            }
        }
    }

    /**
     * 裁剪图片方法实现
     */
    private static void startPhotoZoom(Uri uri) {
        try {
            //创建临时文件存储裁剪图片
            mCropFile = createCacheFile("crop_image.jpg");

            Intent intent = new Intent("com.android.camera.action.CROP");
            // From API 24 the source Uri needs a read grant so the crop app can open it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
            Uri uriCut = AndroidUtile.GetFileUri(mActivity, mCropFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCut);
            // crop为true是设置在开启的intent中设置显示的view可以剪裁
            intent.putExtra("crop", "true");
            // aspectX aspectY 是宽高的比例, 这里设置是正方形
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // outputX,outputY 设置输出的大小
            intent.putExtra("outputX", mCropSize);
            intent.putExtra("outputY", mCropSize);
            // With return-data false the crop is not returned in the intent, so the result must be
            // read from mCropFile.
            intent.putExtra("return-data", false);// 是否将数据保留在Bitmap中返回
            intent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);// 是否启动人脸识别
            // Each activity that can handle the crop action is granted write access to uriCut,
            // because the chooser may pick any one of them to write the output file.
            List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mActivity.grantUriPermission(packageName, uriCut, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // Request code 13 routes the crop result to the saving branch in onActivityResult.
            mActivity.startActivityForResult(Intent.createChooser(intent, "Crop"), 13);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "startPhotoZoom, error: " + e.toString());
            }
        }
    }

    /**
     * @param path      图片路径
     * @param reqWidth  请求宽度
     * @param reqHeight 请求高度
     * @return 返回缩放后的Bitmap
     */
    public static Bitmap GetBitmapFromPath(String path, int reqWidth, int reqHeight) {
        //设置bitmap的相关参数
        BitmapFactory.Options options = new BitmapFactory.Options();
        //设置 options.inJustDecodeBounds 为 true 来处理获取 options
        options.inJustDecodeBounds = true;

        //这里 options 保存了图片尺寸信息
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        // 调用计算缩放值方法
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // 设置bitmap options 为 false 使bitmap可以按sampleSize缩放
        options.inJustDecodeBounds = false;
        //根据传入的 options 信息重新加载bitmap
        bitmap = BitmapFactory.decodeFile(path, options);
        // The first decodeFile call, with inJustDecodeBounds, reads only outWidth/outHeight; the
        // second decodes with the computed sample size. For example, a 600x400 file requested at
        // 150x150 gets inSampleSize 4 and loads at 150x100. A file that cannot be decoded gives
        // null.
        return bitmap;
    }

    /**
     * 计算图片缩放的inSampleSize参数
     *
     * @param options   BitmapFactory 的 Options 参数
     * @param reqWidth  请求的图片宽度
     * @param reqHeight 请求的图片高度
     * @return 计算结果
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 获取图片的原始尺寸
        final int height = options.outHeight;
        final int width = options.outWidth;
        // 1 means no downscaling, and it is the result whenever the longer side already fits the
        // request.
        int inSampleSize = 1;
        // 如果图片原始高宽比传入的要求的高宽属性比较大，也就是说需要压缩的话。
        if (width > height) {
            // The longer side is divided by the request. Landscape 600x400 with req 150 gives
            // 600/150 = 4, and portrait 300x900 gives 900/150 = 6. When decoding failed, outWidth
            // and outHeight are both -1, so the square branch runs and keeps 1.
            if (width > reqHeight) {
                inSampleSize = width / reqHeight;
            }
        } else if (width < height) {
            if (height > reqWidth) {
                inSampleSize = height / reqWidth;
            }
        } else {
            if (width > reqHeight) {
                inSampleSize = height / reqWidth;
            }
        }
        // The result is clamped to at least 1, so a non-positive quotient never reaches
        // inSampleSize.
        if (inSampleSize <= 0) {
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    /**
     * 保存Bitmap 对象到指定路径
     */
    private static boolean SaveBitmap(Bitmap bitmap, File file) {
        // Returns true only when JPEG compression at quality 100 succeeds. The bitmap is recycled
        // in every path that gets past opening the stream, so the caller must not use it
        // afterward.
        boolean ret = false;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush();
                fos.close();
                ret = true;
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 创建临时文件
     *
     * @param fileName：文件名
     */
    private static File createCacheFile(String fileName) {
        // The file is placed at the root of external storage. If it already exists, createNewFile
        // leaves it in place and later writes replace its contents; if creation fails, the File is
        // still returned.
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        try {
            file.createNewFile();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "createCacheFile, error: " + e.toString());
            }
        }
        return file;
    }

    private static File createNewFile(String fileDir, String fileName) {
        // Missing parent directories are created first so that createNewFile and the later streams
        // can open files inside them.
        File file = new File(fileDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File newFile = new File(fileDir, fileName);
        try {
            newFile.createNewFile();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "createNewFile, error: " + e.toString());
            }
        }
        return newFile;
    }

    /**
     * The source is copied in 1024-byte chunks. The result is true only when every read, write and
     * the flush succeeded; a failure while closing is logged and does not change the result.
     */
    private static boolean copyFile(File source, File dest) {
        boolean ret = false;
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            ret = true;
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "copyFile, error: " + e.toString());
            }
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "copyFile, close error: " + e.toString());
            }
        }

        try {
            if (input != null) {
                input.close();
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "copyFile, close error: " + e.toString());
            }
        }

        return ret;
    }

    /**
     * Same as SetImageHelper, but it takes the activity explicitly instead of reading
     * UnityPlayer.currentActivity.
     */
    public static void Init(Activity activity, String gameObjectName) {
        mActivity = activity;
        mGameObjectName = gameObjectName;
    }
}
