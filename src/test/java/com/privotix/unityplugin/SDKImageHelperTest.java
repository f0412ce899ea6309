/*
 * Exercises the image plugin's camera and album flows. TakePhoto or OpenAlbum starts a chooser for
 * result with request code 11 (camera) or 12 (album). A successful result starts a crop with code
 * 13. After cropping, the image is copied into the requested folder and OnGetImage is sent, plus
 * OnGetHDImage in HD mode, to the game object named in setUp. Camera and crop files are exchanged
 * through FileProvider uris that map to fixed names in external storage, and the tests write those
 * files as the camera and crop apps would. A failed copy or an undecodable crop is reported with
 * an empty path.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SDKImageHelperTest {
    private Activity activity;
    private File saveDir;

    @Before
    public void setUp() {
        // The message list and the current activity are static and shared by all tests, so they
        // are reset and the receiving game object is set before each test.
        UnityPlayer.messages.clear();
        // FileProvider keeps each authority's roots in a static cache; each test has new directories
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        UnityPlayer.currentActivity = activity;
        SDKImageHelper.SetImageHelper("ImageObj");
        // saveDir is not created here, so the helper must create it when it copies the image.
        saveDir = new File(activity.getFilesDir(), "photos");
    }

    /** The chooser started for the code; returns the intent inside it. */
    private Intent started(int requestCode) {
        // Takes the next started-for-result activity, checks its request code and that it is a
        // chooser, and unwraps the intent it wraps.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, next.intent.getAction());
        return next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The file in external storage that the FileProvider uri handed to the camera or crop app names. */
    private File fileOf(Uri uri, String name) {
        // Asserts the uri is exactly the one GetFileUri builds for this file, so what the test
        // writes here is what the helper reads.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        assertEquals(AndroidUtile.GetFileUri(activity, file), uri);
        return file;
    }

    @Test
    public void photoIsCroppedAndSavedForUnity() throws Exception {
        // The folder is given with a trailing slash here and without one in the album test, and
        // both give the same file names.
        SDKImageHelper.TakePhoto(saveDir.getPath() + "/", false, 0);
        Intent capture = started(11);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.prirara.chess.fileprovider", photo.getAuthority());
        Files.write(fileOf(photo, "temp_image.jpg").toPath(), "camera picture".getBytes());

        // The camera result carries no data. The helper relies on the file it named and starts the
        // crop on that same uri.
        SDKImageHelper.onActivityResult(11, Activity.RESULT_OK, null);
        Intent cropIntent = started(13);
        assertEquals(photo, cropIntent.getData());
        Files.write(fileOf(cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "crop_image.jpg").toPath(), "cropped".getBytes());
        SDKImageHelper.onActivityResult(13, Activity.RESULT_OK, null);

        File saved = new File(saveDir, "sdk_image.jpg");
        // Non-HD mode sends only OnGetImage, and the copy's bytes are the crop output's.
        assertEquals(Arrays.asList("ImageObj.OnGetImage(" + saved.getPath() + ")"), UnityPlayer.messages);
        assertArrayEquals("cropped".getBytes(), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void albumInHdModeSendsSmallAndHdImages() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        SDKImageHelper.OpenAlbum(saveDir.getPath(), true, 300);
        Intent pick = started(12);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        SDKImageHelper.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(picked));
        Intent cropIntent = started(13);
        assertEquals(picked, cropIntent.getData());
        // The HD size of 300 becomes the crop width.
        assertEquals(300, cropIntent.getIntExtra("outputX", 0));
        File cropFile = fileOf(cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "crop_image.jpg");
        try (OutputStream os = new FileOutputStream(cropFile)) {
            // A real 600x400 JPEG is written so the helper can decode it and shrink it for the
            // small image.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        SDKImageHelper.onActivityResult(13, Activity.RESULT_OK, null);

        File small = new File(saveDir, "sdk_image.jpg");
        File hd = new File(saveDir, "sdk_image_hd.jpg");
        assertEquals(Arrays.asList("ImageObj.OnGetImage(" + small.getPath() + ")",
                "ImageObj.OnGetHDImage(" + hd.getPath() + ")"), UnityPlayer.messages);
        // The HD file is a byte copy of the crop. The small one is decoded smaller: 600x400
        // becomes 150x100, a quarter on each edge.
        assertArrayEquals(Files.readAllBytes(cropFile.toPath()), Files.readAllBytes(hd.toPath()));
        Bitmap smallImage = BitmapFactory.decodeFile(small.getPath());
        assertEquals(150, smallImage.getWidth());
        assertEquals(100, smallImage.getHeight());
    }

    @Test
    public void cancelledOrEmptyStepsSendNothing() {
        SDKImageHelper.TakePhoto(saveDir.getPath(), false, 0);
        started(11);
        // A cancelled camera step and an album result without data start no crop, and a cancelled
        // crop sends no message.
        SDKImageHelper.onActivityResult(11, Activity.RESULT_CANCELED, null);
        SDKImageHelper.onActivityResult(12, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        SDKImageHelper.onActivityResult(13, Activity.RESULT_CANCELED, null);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void failedCopySendsEmptyPathAndCropSizeStaysFromLastHdRequest() throws Exception {
        // A regular file sits where a parent folder is needed, so the save folder can never be
        // created and every copy fails.
        File notADir = new File(activity.getFilesDir(), "file");
        Files.write(notADir.toPath(), new byte[1]);
        String badDir = new File(notADir, "photos").getPath();

        SDKImageHelper.OpenAlbum(badDir, true, 300);
        started(12);
        SDKImageHelper.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        started(13);
        SDKImageHelper.onActivityResult(13, Activity.RESULT_OK, null);

        // This photo request is not HD and asks for 99, yet the crop still asks for 300, the size
        // kept from the last HD request.
        SDKImageHelper.TakePhoto(badDir, false, 99);
        started(11);
        SDKImageHelper.onActivityResult(11, Activity.RESULT_OK, null);
        assertEquals(300, started(13).getIntExtra("outputX", 0));
        SDKImageHelper.onActivityResult(13, Activity.RESULT_OK, null);

        // Failed copies send empty parentheses: two from the HD album run and one from the non-HD
        // photo run.
        assertEquals(Arrays.asList("ImageObj.OnGetImage()", "ImageObj.OnGetHDImage()",
                "ImageObj.OnGetImage()"), UnityPlayer.messages);
    }

    @Test
    public void undecodableCropInHdModeSendsEmptySmallImagePath() {
        // the crop app reports success but leaves its output empty, which a device cannot decode
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        SDKImageHelper.OpenAlbum(saveDir.getPath(), true, 300);
        started(12);
        SDKImageHelper.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        started(13);
        SDKImageHelper.onActivityResult(13, Activity.RESULT_OK, null);
        // The HD copy still succeeds; only the small image, which needs a decode, is reported with
        // an empty path.
        assertEquals(Arrays.asList("ImageObj.OnGetImage()",
                "ImageObj.OnGetHDImage(" + new File(saveDir, "sdk_image_hd.jpg").getPath() + ")"), UnityPlayer.messages);
    }

    @Test
    public void sampleSizeFitsTheLongerEdgeIntoTheRequest() {
        // With a 150x150 request, the expected values equal the longer edge divided by 150 and
        // rounded down (600/150 = 4, and 500/150 = 3.33 gives 3). An image already under the
        // request gets 1.
        assertEquals(4, sampleSize(400, 600));
        assertEquals(3, sampleSize(500, 500));
        assertEquals(1, sampleSize(100, 80));
    }

    /**
     * Only outWidth and outHeight are set, as a bounds-only decode would fill them.
     */
    private static int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return SDKImageHelper.calculateInSampleSize(options, 150, 150);
    }
}
