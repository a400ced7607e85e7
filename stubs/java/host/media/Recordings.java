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
 * Writes what a recording of some seconds leaves: the microphone's AAC track (silence, 44.1 kHz
 * mono) and the camera's H.264 track (320 x 240, 10 frames a second, each a key frame; its frames
 * carry no picture, as no encoder runs here). The container and its timing are real.
 */
public final class Recordings {

    /** A silent AAC-LC frame of 1024 samples. */
    private static final byte[] SILENCE = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x0d, (byte) 0xda, 0x05, 0x07, (byte) 0xe4};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final int FRAMES_PER_SECOND = 10;

    private Recordings() {
    }

    public static void writeAudio(File file, int seconds) throws IOException {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        int length = 7 + SILENCE.length;
        for (int i = 0; i < seconds * 44100 / 1024; i++) {
            // ADTS header: MPEG-4, no CRC, AAC LC, 44.1 kHz, one channel
            adts.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x50, (byte) (0x40 | (length >> 11)), (byte) (length >> 3),
                    (byte) (((length & 7) << 5) | 0x1f), (byte) 0xfc});
            adts.write(SILENCE);
        }
        write(file, new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
    }

    public static void writeVideo(File file, int seconds) throws IOException {
        write(file, new CameraTrack(seconds * FRAMES_PER_SECOND));
    }

    private static void write(File file, Track track) throws IOException {
        Movie movie = new Movie();
        movie.addTrack(track);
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

        CameraTrack(int frames) {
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

            mDurations = new long[frames];
            Arrays.fill(mDurations, 90000 / FRAMES_PER_SECOND);
            for (int i = 0; i < frames; i++) {
                // one NAL unit with its length: an IDR slice
                mSamples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{0, 0, 0, 2, 0x65, (byte) 0x88})));
            }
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
