// Stand-in for the device's recorders (its microphone and its camera's video encoder), which the JVM
// does not have: what they write, a short MP4 file, made with the app's own MP4 library.
package host.media;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Writes what a recording of some length leaves: the microphone's AAC track (silence, 44.1 kHz
 * mono) and the camera's H.264 track (320 x 240, 10 frames a second, each a key frame; its frames
 * carry no picture, as no encoder runs here). The container and its timing are real. The device's
 * muxer writes the samples it is handed into such tracks ({@link #audioTrack}, {@link #videoTrack}).
 */
public final class Recordings {

    /** A silent AAC-LC frame of 1024 samples. */
    private static final byte[] SILENCE = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x0d, (byte) 0xda, 0x05, 0x07, (byte) 0xe4};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final int FRAMES_PER_SECOND = 10;

    private Recordings() {
    }

    /** The milliseconds recorded, to the last frame begun (a frame holds 1024 samples). */
    public static void writeAudio(File file, long ms) throws IOException {
        List<byte[]> frames = new ArrayList<>();
        for (long i = 0; i < (ms * 44100 + 1023999) / 1024000; i++) {
            frames.add(SILENCE);
        }
        write(file, audioTrack(frames));
    }

    /** AAC-LC frames (44.1 kHz, one channel) as a track. */
    public static Track audioTrack(List<byte[]> frames) throws IOException {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            int length = 7 + frame.length;
            // ADTS header: MPEG-4, no CRC, AAC LC, 44.1 kHz, one channel
            adts.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x50, (byte) (0x40 | (length >> 11)), (byte) (length >> 3),
                    (byte) (((length & 7) << 5) | 0x1f), (byte) 0xfc});
            adts.write(frame);
        }
        return new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray()));
    }

    public static void writeVideo(File file, int seconds) throws IOException {
        List<ByteBuffer> frames = new ArrayList<>();
        for (int i = 0; i < seconds * FRAMES_PER_SECOND; i++) {
            // one NAL unit with its length: an IDR slice
            frames.add(ByteBuffer.wrap(new byte[]{0, 0, 0, 2, 0x65, (byte) 0x88}));
        }
        long[] durations = new long[frames.size()];
        Arrays.fill(durations, 90000 / FRAMES_PER_SECOND);
        write(file, videoTrack(frames, durations, null));
    }

    /** The camera's H.264 samples as a track: their durations in 1/90000 s, the key frames (numbered from 1; null: all). */
    public static Track videoTrack(List<ByteBuffer> frames, long[] durations, long[] keyFrames) {
        return new CameraTrack(frames, durations, keyFrames);
    }

    public static void write(File file, Track... tracks) throws IOException {
        Movie movie = new Movie();
        for (Track track : tracks) {
            movie.addTrack(track);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    private static class CameraTrack extends AbstractTrack {

        private final TrackMetaData mMetaData = new TrackMetaData();
        private final SampleDescriptionBox mDescription = new SampleDescriptionBox();
        private final List<Sample> mSamples = new ArrayList<>();
        private final long[] mDurations;
        private final long[] mKeyFrames;

        CameraTrack(List<ByteBuffer> frames, long[] durations, long[] keyFrames) {
            super("camera");
            mMetaData.setTimescale(90000);
            mMetaData.setWidth(320);
            mMetaData.setHeight(240);
            mMetaData.setCreationTime(new Date());
            mMetaData.setModificationTime(new Date());
            mMetaData.setLanguage("und");

            AvcConfigurationBox avc = new AvcConfigurationBox();
            avc.setConfigurationVersion(1);
            avc.setAvcProfileIndication(66);
            avc.setProfileCompatibility(0xc0);
            avc.setAvcLevelIndication(13);
            avc.setLengthSizeMinusOne(3);
            avc.setSequenceParameterSets(Collections.singletonList(SPS));
            avc.setPictureParameterSets(Collections.singletonList(PPS));
            VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            entry.setDataReferenceIndex(1);
            entry.setWidth(320);
            entry.setHeight(240);
            entry.setHorizresolution(72);
            entry.setVertresolution(72);
            entry.setFrameCount(1);
            entry.setDepth(24);
            entry.setCompressorname("AVC Coding");
            entry.addBox(avc);
            mDescription.addBox(entry);

            mDurations = durations;
            mKeyFrames = keyFrames;
            for (ByteBuffer frame : frames) {
                mSamples.add(new SampleImpl(frame));
            }
        }

        @Override
        public long[] getSyncSamples() {
            return mKeyFrames;
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return mDescription;
        }

        @Override
        public long[] getSampleDurations() {
            return mDurations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return mMetaData;
        }

        @Override
        public String getHandler() {
            return "vide";
        }

        @Override
        public List<Sample> getSamples() {
            return mSamples;
        }

        @Override
        public void close() {
        }
    }
}
