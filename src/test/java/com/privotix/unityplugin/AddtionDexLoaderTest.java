/*
 * Checks how the launcher handles its extra dex APK: it copies the bundled addtiondex.apk asset
 * into the app's data directory, records its MD5 under "lastOutputApkFileMD5", and tries to merge
 * it into the class loader. The second test covers when the copy is made again, which depends on
 * whether the recorded MD5 matches the asset.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AddtionDexLoaderTest {

    private MobaGameMainActivity launcher;
    private File copy;
    private byte[] asset;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so the copy made at launch
        // already exists when each test starts.
        launcher = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup().get();
        copy = new File(launcher.getApplicationInfo().dataDir, "addtiondex.apk");
        asset = FileUtile.ReadFile("addtiondex.apk");
    }

    @Test
    public void theLauncherCopiesTheDexApkAndHandsItToTheClassLoader() throws Exception {
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        // The recorded value is the trimmed text of the bundled addtiondex.apk.md5 asset, which
        // names the MD5 of the current asset.
        assertEquals(new String(FileUtile.ReadFile("addtiondex.apk.md5"), "UTF-8").trim(),
                Utile.readFromFile(launcher, "lastOutputApkFileMD5"));
        // The JVM's class loader holds no dex path list: the merge fails and is recorded.
        assertFalse(AddtionDexLoader.getNewMechanismError(launcher).isEmpty());
    }

    @Test
    public void theCopyIsKeptWhileItsMd5IsOnRecordAndReplacedWhenTheApkChanged() throws Exception {
        // The copy's bytes are replaced but the recorded MD5 still matches the asset, so
        // LoadDexFromAPK leaves the file alone and "old" survives.
        Files.write(copy.toPath(), "old".getBytes("UTF-8"));
        launcher.LoadDexFromAPK();
        assertEquals("old", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        // A recorded MD5 that differs from the asset's makes the next load copy the asset over the
        // old file again.
        Utile.writeToFile(launcher, "lastOutputApkFileMD5", "0123456789abcdef0123456789abcdef");
        launcher.LoadDexFromAPK();
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    }
}
