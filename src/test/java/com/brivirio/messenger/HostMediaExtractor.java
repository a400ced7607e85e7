/*
 * Parses an MP4 with mp4parser in setDataSource and works out each track's sample start times in
 * microseconds. Each track has a cursor in mNext that points at its next sample. The selected
 * tracks are interleaved by always serving the one whose next sample is earliest.
 * getSampleTrackIndex works that track out again on every call, and getSampleTime, getSampleFlags,
 * readSampleData and advance all act on its cursor. setDataSource must come first, since it sizes
 * the cursor array.
 */
package com.brivirio.messenger;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The device's media extractor as the host answers it: it reads an MP4 file's tracks and samples
 * with the app's own MP4 library (Robolectric's own shadow knows only tracks that a test registers
 * in advance, and has no sample times or seeking).
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor {

    private final List<Track> mTracks = new ArrayList<>();
    /**
     * Parallel to mTracks: for each track, the start time in µs of every sample.
     */
    private final List<long[]> mTimesUs = new ArrayList<>();
    /**
     * A TreeSet, so it is iterated in index order; on equal times, the lower track index wins.
     */
    private final TreeSet<Integer> mSelected = new TreeSet<>();
    /**
     * Indexed by track number, not by selection order; a value equal to the sample count means the
     * track is finished.
     */
    private int[] mNext = new int[0];

    @Implementation
    protected void setDataSource(String path) throws IOException {
        Movie movie = MovieCreator.build(path);
        for (Track track : movie.getTracks()) {
            long[] times = new long[track.getSamples().size()];
            long at = 0;
            for (int i = 0; i < times.length; i++) {
                // The start time is the sum of the earlier durations, scaled from timescale units
                // to µs. For example, timescale 90000 and durations of 3000 give 0, 33333 and
                // 66666.
                times[i] = at * 1000000L / track.getTrackMetaData().getTimescale();
                at += track.getSampleDurations()[i];
            }
            mTracks.add(track);
            mTimesUs.add(times);
        }
        // Every track's cursor starts at sample 0.
        mNext = new int[mTracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return mTracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        Track track = mTracks.get(index);
        // Only the "vide" handler counts as video (AVC). Any other track is reported as mono AAC,
        // with its timescale as the sample rate.
        MediaFormat format = "vide".equals(track.getHandler())
                ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, (int) track.getTrackMetaData().getWidth(),
                (int) track.getTrackMetaData().getHeight())
                : MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, (int) track.getTrackMetaData().getTimescale(), 1);
        // The track duration in timescale units, converted to µs as the platform's KEY_DURATION
        // expects.
        format.setLong(MediaFormat.KEY_DURATION, track.getDuration() * 1000000L / track.getTrackMetaData().getTimescale());
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        mSelected.add(index);
    }

    @Implementation
    protected void unselectTrack(int index) {
        // The int is boxed for Set.remove(Object). The track's cursor keeps its place.
        mSelected.remove(index);
    }

    /** Each selected track goes to its key frame at or before the time (the previous sync sample). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode is ignored; every seek goes to the previous sync sample.
        for (int index : mSelected) {
            long[] times = mTimesUs.get(index);
            long[] sync = mTracks.get(index).getSyncSamples();
            int next = 0;
            // The loop stops at the first sample after timeUs and remembers the last key frame
            // before it. Sync entries are 1-based, hence i + 1, and binarySearch assumes they are
            // in ascending order. A null table means every sample is a key frame. Example: times
            // 0, 33333, 66666 with sync {1, 3}; seekTo(50000) stops at 66666, so next = 0. A time
            // before the first sample also gives 0.
            for (int i = 0; i < times.length && times[i] <= timeUs; i++) {
                if (sync == null || Arrays.binarySearch(sync, i + 1) >= 0) {
                    next = i;
                }
            }
            mNext[index] = next;
        }
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int first = -1;
        for (int index : mSelected) {
            // Tracks whose cursor is past their last sample are skipped. The strict < keeps the
            // earlier, lower index on ties.
            if (mNext[index] < mTimesUs.get(index).length
                    && (first < 0 || mTimesUs.get(index)[mNext[index]] < mTimesUs.get(first)[mNext[first]])) {
                first = index;
            }
        }
        return first;
    }

    @Implementation
    protected long getSampleTime() {
        int index = getSampleTrackIndex();
        // -1 once no selected track has samples left, as the platform reports the end.
        return index < 0 ? -1 : mTimesUs.get(index)[mNext[index]];
    }

    @Implementation
    protected int getSampleFlags() {
        int index = getSampleTrackIndex();
        long[] sync = index < 0 ? null : mTracks.get(index).getSyncSamples();
        // The same 1-based sync test as seekTo, applied to the current sample. With no track left,
        // the flags are 0.
        return index >= 0 && (sync == null || Arrays.binarySearch(sync, mNext[index] + 1) >= 0) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int index = getSampleTrackIndex();
        if (index < 0) {
            return -1;
        }
        ByteBuffer sample = mTracks.get(index).getSamples().get(mNext[index]).asByteBuffer();
        int size = sample.remaining();
        // clear resets the limit to the capacity, so the put below has room.
        buffer.clear();
        buffer.position(offset);
        // If the sample does not fit between the offset and the capacity, put throws
        // BufferOverflowException.
        buffer.put(sample);
        // The caller gets position and limit framing exactly this sample, starting at the offset.
        buffer.position(offset);
        buffer.limit(offset + size);
        return size;
    }

    @Implementation
    protected boolean advance() {
        int index = getSampleTrackIndex();
        if (index < 0) {
            return false;
        }
        // Only the track whose sample was current moves on.
        mNext[index]++;
        // True while any selected track still has a sample.
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void release() {
        mTracks.clear();
        mSelected.clear();
    }
}
