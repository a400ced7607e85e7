/*
 * Reads an MP4's video size and longest track duration with mp4parser and keeps them as strings,
 * which extractMetadata hands back. Both setDataSource variants funnel into read. A failure there
 * surfaces as IllegalArgumentException, as the platform reports a bad source. getFrameAtTime draws
 * a grey bitmap sized from the stored width and height.
 */
package com.brivirio.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The device's media engine as the host answers it: it reads an MP4 file's own size and duration with the
 * app's own MP4 library, and draws plain grey frames of the video's size (Robolectric's own shadow knows only
 * the files that a test names in advance, and the app makes its own copies of a video). A file that is no
 * MP4 is refused as the device refuses it (the MP4 library would read on in it without end).
 */
@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    private String mWidth;
    private String mHeight;
    private String mDuration;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            read(new FileDataSourceImpl(path));
        } catch (IOException e) {
            // IOException is rethrown as IllegalArgumentException, as the platform's setDataSource
            // throws.
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        // File URIs go through the path overload; every other scheme is opened through the content
        // resolver.
        if ("file".equals(uri.getScheme())) {
            setDataSource(uri.getPath());
            return;
        }
        try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(uri, "r")) {
            // The descriptor opened by try-with-resources is closed once read has parsed its
            // channel.
            read(new FileDataSourceImpl(new FileInputStream(file.getFileDescriptor()).getChannel()));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void read(DataSource file) throws IOException {
        try (DataSource source = file) {
            // an MP4 opens with its file type box
            ByteBuffer head = ByteBuffer.allocate(8);
            source.read(head);
            // The box type sits in bytes 4 to 7, after the 4-byte size. Fewer than 8 bytes read
            // means the file is too short to be an MP4.
            if (head.position() < 8 || !"ftyp".equals(new String(head.array(), 4, 4, StandardCharsets.US_ASCII))) {
                throw new IllegalArgumentException("setDataSource failed: no MP4 in " + source);
            }
            // The header check moved the position, so it is rewound for MovieCreator to parse from
            // the first box.
            source.position(0);
            Movie movie = MovieCreator.build(source);
            long ms = 0;
            for (Track track : movie.getTracks()) {
                // Each duration is converted from timescale units to ms, and the longest track
                // wins. For example, 270000 at timescale 90000 gives 3000.
                ms = Math.max(ms, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
                // With several video tracks, the last one's size is kept. With none, width and
                // height stay null.
                if ("vide".equals(track.getHandler())) {
                    mWidth = String.valueOf((int) track.getTrackMetaData().getWidth());
                    mHeight = String.valueOf((int) track.getTrackMetaData().getHeight());
                }
            }
            mDuration = String.valueOf(ms);
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return mWidth;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return mHeight;
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return mDuration;
            default:
                return null;
        }
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        // The params are ignored and the frame comes from the plain overload.
        return getFrameAtTime(timeUs, option);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // Null when no video size was read, as for a file without video.
        if (mWidth == null) {
            return null;
        }
        // A new bitmap every time; the time and option do not change it.
        Bitmap frame = Bitmap.createBitmap(Integer.parseInt(mWidth), Integer.parseInt(mHeight), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }
}
