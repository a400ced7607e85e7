package com.brivirio.messenger;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The device's media engine as the host answers it: every video it is handed reads as 320 x 240,
 * one second long, with plain grey frames (Robolectric's own shadow knows only the files that a test
 * names in advance, and the app makes its own copies of a video).
 */
@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return "320";
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return "240";
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return "1000";
            default:
                return null;
        }
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return getFrameAtTime(timeUs, option);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }
}
