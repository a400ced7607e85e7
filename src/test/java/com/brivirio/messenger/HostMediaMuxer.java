/*
 * Collects samples in memory and writes an MP4 only when stop is called. addTrack registers a
 * format with empty sample and info lists and returns its index, which writeSampleData then uses.
 * writeSampleData keeps its own copy of every sample and its timing. stop turns audio tracks into
 * frame lists and video tracks into durations and key frames for Recordings, then writes the file
 * at the constructor's path. start and release do nothing.
 */
package com.brivirio.messenger;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.googlecode.mp4parser.authoring.Track;

import host.media.Recordings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's muxer as the host answers it: the samples written to each track become an MP4 file on stop,
 * with their times and key frames, written as {@link Recordings} (stubs/) writes the device's recordings (its
 * H.264 and AAC tracks, the kinds this device records). Robolectric's own shadow writes the bare samples with
 * no container.
 */
@Implements(MediaMuxer.class)
public class HostMediaMuxer {

    private String mPath;
    private final List<MediaFormat> mFormats = new ArrayList<>();
    private final List<List<ByteBuffer>> mSamples = new ArrayList<>();
    private final List<List<MediaCodec.BufferInfo>> mInfos = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int format) {
        // The format argument is ignored; the output is always MP4.
        mPath = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        mFormats.add(format);
        mSamples.add(new ArrayList<>());
        mInfos.add(new ArrayList<>());
        // The new track's position in the lists, which callers pass back as the track argument.
        return mFormats.size() - 1;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        ByteBuffer sample = ByteBuffer.allocate(info.size);
        // Copies only the bytes from offset to offset + size, through a duplicate, so the caller's
        // buffer keeps its position and limit and can be reused right after.
        sample.put(buffer.duplicate().limit(info.offset + info.size).position(info.offset)).flip();
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        // The copy starts at offset 0, since the stored sample begins at its own start.
        copy.set(0, info.size, info.presentationTimeUs, info.flags);
        mSamples.get(track).add(sample);
        mInfos.get(track).add(copy);
    }

    /** Each sample lasts until the next one of its track; the last one as long as the one before it (or 1/10 s). */
    @Implementation
    protected void stop() {
        List<Track> tracks = new ArrayList<>();
        try {
            for (int t = 0; t < mFormats.size(); t++) {
                List<ByteBuffer> samples = mSamples.get(t);
                // Audio tracks keep only their raw frames. Their times and flags are not passed
                // on.
                if (mFormats.get(t).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    List<byte[]> frames = new ArrayList<>();
                    for (ByteBuffer sample : samples) {
                        // array() is exactly the sample, since each buffer was allocated at
                        // info.size.
                        frames.add(sample.array());
                    }
                    tracks.add(Recordings.audioTrack(frames));
                    continue;
                }
                List<MediaCodec.BufferInfo> infos = mInfos.get(t);
                long[] durations = new long[samples.size()];
                List<Long> keyFrames = new ArrayList<>();
                for (int i = 0; i < durations.length; i++) {
                    // Durations are in 90 kHz units, multiplied before dividing to keep precision.
                    // For example, times 0 and 33333 µs give 33333 * 90000 / 1000000 = 2999. A
                    // lone sample gets 9000.
                    durations[i] = i + 1 < durations.length ? (infos.get(i + 1).presentationTimeUs - infos.get(i).presentationTimeUs) * 90000 / 1000000
                            : i > 0 ? durations[i - 1] : 9000;
                    if ((infos.get(i).flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                        // Key frames are numbered from 1, as the MP4 sync sample table counts
                        // them.
                        keyFrames.add(i + 1L);
                    }
                }
                tracks.add(Recordings.videoTrack(samples, durations, keyFrames.stream().mapToLong(Long::longValue).toArray()));
            }
            Recordings.write(new File(mPath), tracks.toArray(new Track[0]));
        } catch (IOException e) {
            // A failed write surfaces from stop as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void release() {
    }
}
