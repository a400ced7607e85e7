package com.brivirio.messenger.module.video;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Prepares a picked video for sending: writes the part between the trim points into the
 * message's temporary file.
 * <p>
 * There is no transcoder here. The tracks are copied as they are (remuxed with MediaExtractor and
 * MediaMuxer when a trim is asked for, copied byte for byte otherwise), so the requested width,
 * height and bitrate are not applied and the output keeps the source's encoding. A trim starts at
 * the key frame at or before the start point.
 */
public class MediaController {

    private static final int BUFFER_SIZE = 1024 * 1024;

    private static volatile MediaController sInstance;

    private final Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());
    /**
     * Ids of messages whose conversion should stop.
     */
    private final Set<Long> mCanceled = Collections.synchronizedSet(new HashSet<Long>());

    public static MediaController getInstance() {
        MediaController instance = sInstance;
        if (instance == null) {
            synchronized (MediaController.class) {
                instance = sInstance;
                if (instance == null) {
                    instance = new MediaController();
                    sInstance = instance;
                }
            }
        }
        return instance;
    }

    /**
     * Stops a conversion running for the message; convertVideo then returns null. A message that
     * is not being converted is not affected later.
     */
    public void cancelMessage(Message message) {
        if (message != null && message.getId() != null) {
            mCanceled.add(message.getId());
        }
    }

    /**
     * Writes the video at sourcePath, cut to [startTimeMs, endTimeMs], to destinationPath.
     *
     * @param startTimeMs start of the cut, -1 (or 0) for the beginning
     * @param endTimeMs   end of the cut, -1 for the end of the video
     * @param width       requested width; not applied (no transcoder), see the class comment
     * @param height      requested height; not applied
     * @param bitrate     requested bitrate; not applied
     * @return the written file, or null when the source cannot be read, the copy fails or the
     * message was canceled
     */
    public File convertVideo(Message message, String sourcePath, String destinationPath,
                             long startTimeMs, long endTimeMs, int width, int height, int bitrate) {
        Long messageId = message != null ? message.getId() : null;
        if (messageId != null) {
            mCanceled.remove(messageId);
        }
        if (sourcePath == null || destinationPath == null) {
            logger.error("convertVideo: no source {} or destination {}", sourcePath, destinationPath);
            return null;
        }
        File source = new File(sourcePath);
        if (!source.exists()) {
            logger.error("convertVideo: source not found {}", sourcePath);
            return null;
        }
        File destination = new File(destinationPath);
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        logger.debug("convertVideo {} -> {}, cut {}..{} ms, size {}x{}, bitrate {} (size and bitrate kept)",
                sourcePath, destinationPath, startTimeMs, endTimeMs, width, height, bitrate);

        boolean needTrim = startTimeMs > 0 || endTimeMs > 0;
        boolean ok;
        try {
            ok = needTrim
                    ? remux(messageId, source, destination, Math.max(0, startTimeMs), endTimeMs)
                    : copy(messageId, source, destination);
        } catch (Exception e) {
            logger.error("convertVideo failed for " + sourcePath, e);
            ok = false;
        }
        // A cancel that came in while copying wins over the result.
        if (messageId != null && mCanceled.remove(messageId)) {
            ok = false;
        }
        if (!ok) {
            destination.delete();
            return null;
        }
        return destination;
    }

    private boolean isCanceled(Long messageId) {
        return messageId != null && mCanceled.contains(messageId);
    }

    private boolean copy(Long messageId, File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCanceled(messageId)) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return true;
    }

    /**
     * Copies the samples of every audio and video track between the cut points into a new MP4.
     */
    @SuppressLint("WrongConstant")
    private boolean remux(Long messageId, File source, File destination, long startMs, long endMs)
            throws IOException {
        boolean ok = false;
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int trackCount = extractor.getTrackCount();
            int[] trackMap = new int[trackCount];
            muxer = new MediaMuxer(destination.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            boolean hasTrack = false;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    trackMap[i] = muxer.addTrack(format);
                    hasTrack = true;
                } else {
                    trackMap[i] = -1;
                }
            }
            if (!hasTrack) {
                return false;
            }
            muxer.start();
            muxerStarted = true;

            long startUs = startMs * 1000L;
            long endUs = endMs > 0 ? endMs * 1000L : Long.MAX_VALUE;
            if (startUs > 0) {
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            long firstSampleUs = -1;
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                if (isCanceled(messageId)) {
                    return false;
                }
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                long sampleTime = extractor.getSampleTime();
                if (sampleTime > endUs) {
                    break;
                }
                if (firstSampleUs < 0) {
                    firstSampleUs = sampleTime;
                }
                int track = trackMap[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    // Timestamps start again from zero in the cut.
                    info.presentationTimeUs = Math.max(0, sampleTime - firstSampleUs);
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(track, buffer, info);
                }
                extractor.advance();
            }
            ok = firstSampleUs >= 0;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (IllegalStateException e) {
                    logger.error("remux: muxer stop failed", e);
                    ok = false;
                }
                muxer.release();
            }
        }
        return ok;
    }
}
