/*
 * Concatenates the clips in mVideoList into one MPEG-4 file at mOutputFilePath by copying
 * compressed samples, without decoding. join first scans clips for the first video and first audio
 * track format and adds those as the muxer's output tracks, then copies each clip's samples in
 * list order, shifting timestamps by a running offset so each clip follows the previous one. Each
 * clip is opened by two MediaExtractor instances so video and audio samples can be interleaved by
 * time. After join reaches its end the list is empty, so a second call finds no formats and
 * returns false.
 */
package com.privotix.unityplugin.images2mp4;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.privotix.unityplugin.Utile;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class VideoComposer {
    private static final String TAG = "VideoComposer";

    private ArrayList<String> mVideoList = null;
    private String mOutputFilePath = "";

    private MediaMuxer mMuxer = null;

    /**
     * Output track indices returned by addTrack; each is set only when that kind of track was
     * found.
     */
    private int mOutVideoTrackIndex;
    private int mOutAudioTrackIndex;

    /**
     * Format of the first video or audio track found across the clips; every clip's samples of
     * that kind go to the one output track made from it.
     */
    private MediaFormat mVideoFormat = null;
    private MediaFormat mAudioFormat = null;

    /**
     * One reused 1048576-byte buffer holds each compressed sample while it is copied to the muxer.
     */
    private ByteBuffer mReadBuffer = null;

    ////////////////////////////////////////////////////////////////////////
    // public interface
    ////////////////////////////////////////////////////////////////////////
    public VideoComposer(ArrayList<String> list, String outFile) {
        mVideoList = list;
        mOutputFilePath = outFile;
        mReadBuffer = ByteBuffer.allocate(1048576);
    }

    /**
     * Returns false early when no clip has either track kind or the muxer cannot be created;
     * otherwise all clips are still processed, and a failed video-extractor open, a throwable
     * while copying or a failed stop makes the result false.
     */
    public boolean join() {
        ////////////////////////////////////////////////////////////////////////
        // check and get mVideoFormat and mAudioFormat
        ////////////////////////////////////////////////////////////////////////
        boolean getVideoFormat = false;
        boolean getAudioFormat = false;
        // A clip lacking one kind of track lets a later clip supply that format; the scan stops at
        // the first point where both are known.
        for (String videoPath : mVideoList) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(videoPath);
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogWarn(TAG, "join, video setDataSource Throwable" + e.toString());
            }

            // get video format
            if (!getVideoFormat){
                int videoTrackIndex = selectTrack(extractor, "video/");
                if (videoTrackIndex < 0) {
                    if (Utile.isDebug()) Utile.LogWarn(TAG, "join, No video track found in: " + videoPath);
                } else {
                    extractor.selectTrack(videoTrackIndex);
                    mVideoFormat = extractor.getTrackFormat(videoTrackIndex);
                    getVideoFormat = true;
                }
            }

            // get audio format
            if (!getAudioFormat){
                int audioTrackIndex = selectTrack(extractor, "audio/");
                if (audioTrackIndex < 0) {
                    if (Utile.isDebug()) Utile.LogWarn(TAG, "join, No audio track found in: " + videoPath);
                } else {
                    extractor.selectTrack(audioTrackIndex);
                    mAudioFormat = extractor.getTrackFormat(audioTrackIndex);
                    getAudioFormat = true;
                }
            }

            extractor.release();

            if (getVideoFormat && getAudioFormat)
                break;
        }
        
        ////////////////////////////////////////////////////////////////////////
        // create mMuxer, addTrack, start
        ////////////////////////////////////////////////////////////////////////
        if (!getVideoFormat && !getAudioFormat) {
            return false;
        }
        // Any existing file at the output path is deleted before the muxer writes there.
        Utile.DeleteFile(new File(mOutputFilePath));
        try {
            mMuxer = new MediaMuxer(mOutputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "join, MediaMuxer Throwable: " + e.toString());
            return false;
        }
        if (getVideoFormat)
            mOutVideoTrackIndex = mMuxer.addTrack(mVideoFormat);
        if (getAudioFormat)
            mOutAudioTrackIndex = mMuxer.addTrack(mAudioFormat);
        // start must come after every addTrack call, since the muxer accepts no tracks once
        // started.
        mMuxer.start();
        
        ////////////////////////////////////////////////////////////////////////
        // mux video and audio streams
        ////////////////////////////////////////////////////////////////////////
        long ptsOffset = 0;
        int vCur = 0;
        boolean joined = true;
        for (String videoPath : mVideoList) {
            ++vCur;

            // Separate extractors keep separate read positions for video and audio, so the loop
            // can take from whichever stream is behind.
            MediaExtractor videoExtractor = new MediaExtractor();
            try {
                videoExtractor.setDataSource(videoPath);
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogWarn(TAG, "join, track video setDataSource Throwable: " + e.toString());
                joined = false;
            }
            int videoTrackIndex = selectTrack(videoExtractor, "video/");
            // Without a video track only audio is read from this clip, and the reverse for audio.
            boolean trackVideo = (videoTrackIndex < 0) ? false : true;
            try {
                videoExtractor.selectTrack(videoTrackIndex);
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogWarn(TAG, "join, track video selectTrack Throwable: " + e.toString());
            }

            MediaExtractor audioExtractor = new MediaExtractor();
            try {
                audioExtractor.setDataSource(videoPath);
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogWarn(TAG, "join, track audio setDataSource Throwable: " + e.toString());
            }
            int audioTrackIndex = selectTrack(audioExtractor, "audio/");
            boolean trackAudio = (audioTrackIndex < 0) ? false : true;
            try {
                audioExtractor.selectTrack(audioTrackIndex);
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogWarn(TAG, "join, track audio selectTrack Throwable: " + e.toString());
            }

            long lastTimePTS_A = 0;
            long lastTimePTS_V = 0;
            try {
                while (trackVideo || trackAudio) {
                    int trackIndex = videoTrackIndex;
                    MediaExtractor currentExtractor = videoExtractor;
                    int dstTrackIndex = mOutVideoTrackIndex;
                    // Audio is read when no video is left, or when audio is still readable and at
                    // most 50000 µs ahead of the last video sample. Example: last video 33333,
                    // last audio 92879, difference 59546 > 50000, so video is read next; both
                    // start at 0, so audio is read first.
                    if (!trackVideo || (lastTimePTS_A - lastTimePTS_V<= 50000 && trackAudio)) {
                        trackIndex = audioTrackIndex;
                        currentExtractor = audioExtractor;
                        dstTrackIndex = mOutAudioTrackIndex;
                    }
                    // Rewind so the sample is written from the start of the buffer.
                    mReadBuffer.rewind();
                    int sampleSize = currentExtractor.readSampleData(mReadBuffer, 0);
                    // A negative size means that stream has ended; its flag is cleared and the
                    // loop runs until both streams are done.
                    if (sampleSize < 0) {
                        if (trackIndex == videoTrackIndex) trackVideo = false;
                        else if (trackIndex == audioTrackIndex) trackAudio = false;
                        continue;
                    }
                    // A sample from an unexpected track is only logged and still written.
                    if (currentExtractor.getSampleTrackIndex() != trackIndex) {
                        if (Utile.isDebug()) Utile.LogWarn(TAG, "join, got sample from track: " + currentExtractor.getSampleTrackIndex() + ", expected: " + trackIndex);
                    }

                    long presentationTimeUs = currentExtractor.getSampleTime();

                    if (trackIndex == videoTrackIndex) { // video
                        lastTimePTS_V = presentationTimeUs;
                    } else { // audio
                        lastTimePTS_A = presentationTimeUs;
                    }

                    MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
                    bufInfo.offset = 0;
                    bufInfo.size = sampleSize;
                    // Shifts the clip-local time by the total length of the earlier clips.
                    bufInfo.presentationTimeUs = presentationTimeUs + ptsOffset;
                    // Sync samples are marked as key frames so the muxer can flag them in the
                    // output.
                    if ((currentExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        bufInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    }

                    // Reset the position before handing the buffer to the muxer, which reads size
                    // bytes from offset.
                    mReadBuffer.rewind();
                    if (Utile.isDebug()) Utile.LogDebug(TAG, String.format("write sample track: %d, size: %d, pts: %d flag: %d",
                            dstTrackIndex, bufInfo.size, bufInfo.presentationTimeUs, bufInfo.flags));
                    mMuxer.writeSampleData(dstTrackIndex, mReadBuffer, bufInfo);

                    // Advances only the extractor just read, leaving the other stream where it
                    // was.
                    currentExtractor.advance();
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogError(TAG, "join, mux Throwable: " + e.toString());
                joined = false;
            }

            // The next clip starts 10000 µs after the later of the two last timestamps. Example:
            // last video 4966666, last audio 4992000, so ptsOffset grows by 5002000.
            if (lastTimePTS_V > lastTimePTS_A)
                lastTimePTS_A = lastTimePTS_V;
            ptsOffset += lastTimePTS_A + 10000;

            if (Utile.isDebug()) Utile.LogDebug(TAG, "join, " + vCur + "/" + mVideoList.size() + ", ptsOffset: " + ptsOffset + ", videoPath: " + videoPath);

            videoExtractor.release();
            audioExtractor.release();
        }

        ////////////////////////////////////////////////////////////////////////
        // finalize
        ////////////////////////////////////////////////////////////////////////
        if(mMuxer != null) {
            try {
                mMuxer.stop();
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogError(TAG, "join, Muxer close Throwable: " + e.toString());
                joined = false;
            }
            mMuxer.release();
            mMuxer = null;
        }

        ////////////////////////////////////////////////////////////////////////
        // clear
        ////////////////////////////////////////////////////////////////////////
        mVideoList.clear();

        if (Utile.isDebug()) Utile.LogDebug(TAG, "join, finished");
        return joined;
    }

    ////////////////////////////////////////////////////////////////////////
    // private method
    ////////////////////////////////////////////////////////////////////////
    private int selectTrack(MediaExtractor extractor, String mimePrefix) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }
}
