/*
 * Checks MP4ParserUtil.merge against Robolectric's media shadows. clip registers tracks for a path
 * with the extractor shadow, and the track bytes are their own names. NotingMuxer records each
 * written sample as track@time, so the order of the notes and the bytes of the output file
 * together show how the clips were merged. setUp clears the notes and makes a fresh temporary
 * directory.
 */
package com.privotix.unityplugin.images2mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric's ShadowMediaExtractor serves each track's bytes (added with addTrack) as one sample and
 * leaves getSampleTime at 0; ShadowMediaMuxer writes the samples' bytes to the output file in order and
 * drops their times, so the muxer shadow below notes each sample's track and time before handing it on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MP4ParserUtilTest.NotingMuxer.class)
public class MP4ParserUtilTest {

    @Implements(MediaMuxer.class)
    public static class NotingMuxer extends ShadowMediaMuxer {
        /**
         * Static, so setUp must clear it before each test.
         */
        static final List<String> samples = new ArrayList<String>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buf, int offset, int size, long timeUs, int flags) {
            // The sample is noted before the shadow writes it, so the notes follow the write
            // order.
            samples.add(track + "@" + timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buf, offset, size, timeUs, flags);
        }
    }

    private File dir;

    @Before
    public void setUp() throws Exception {
        NotingMuxer.samples.clear();
        dir = Files.createTempDirectory("merge").toFile();
    }

    private String clip(String name, String... tracks) {
        String path = new File(dir, name).getPath();
        for (String t : tracks) {
            // Names starting with "video" get an AVC 320x240 format; any other name gets AAC-LATM
            // at 44100 Hz mono.
            MediaFormat format = t.startsWith("video")
                    ? MediaFormat.createVideoFormat("video/avc", 320, 240)
                    : MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
            // The tracks are registered under the path's data source, so no file has to exist at
            // that path.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, t.getBytes());
        }
        return path;
    }

    @Test
    public void mergeWritesTheClipsOneAfterTheOther() throws Exception {
        String out = new File(dir, "out.mp4").getPath();
        ArrayList<String> clips = new ArrayList<String>(Arrays.asList(
                clip("a.mp4", "videoA"), clip("b.mp4", "videoB", "audioB")));

        assertTrue(MP4ParserUtil.merge(out, clips));

        // track 0 is video, 1 audio; the second clip starts 10000 us after the first one's last sample
        assertEquals(Arrays.asList("0@0", "1@10000", "0@10000"), NotingMuxer.samples);
        // The bytes follow the noted order: videoA, then audioB, then videoB. So within the second
        // clip, the audio sample is written before the video sample.
        assertArrayEquals("videoAaudioBvideoB".getBytes(), Files.readAllBytes(new File(out).toPath()));
    }

    @Test
    public void mergeRefusesEmptyArgumentsAndClipsWithoutTracks() {
        String out = new File(dir, "out.mp4").getPath();
        ArrayList<String> clips = new ArrayList<String>(Arrays.asList(clip("a.mp4", "videoA")));
        // An empty output path, an empty clip list and a null list each make merge return false.
        assertFalse(MP4ParserUtil.merge("", clips));
        assertFalse(MP4ParserUtil.merge(out, new ArrayList<String>()));
        assertFalse(MP4ParserUtil.merge(out, null));

        // A path with no registered tracks also fails, and neither an output file nor any written
        // sample is left behind.
        assertFalse(MP4ParserUtil.merge(out, new ArrayList<String>(Arrays.asList(new File(dir, "none.mp4").getPath()))));
        assertFalse(new File(out).exists());
        assertTrue(NotingMuxer.samples.isEmpty());
    }
}
