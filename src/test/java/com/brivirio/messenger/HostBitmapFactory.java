/*
 * Wraps Robolectric's decodeStream: it decodes as usual, and when the options offer a usable
 * inBitmap it reconfigures that bitmap to the decoded size and config. It then copies the pixels
 * in, recycles the fresh bitmap and returns the reused one.
 */
package com.brivirio.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * The device's image decoder as the host runs it: Robolectric's decodes every stream into a new
 * bitmap; like Android's, this one decodes into the bitmap that the options offer for reuse
 * (inBitmap) when it is mutable and large enough, which Fresco's decoder demands.
 */
@Implements(BitmapFactory.class)
public class HostBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        // Null options or bounds-only decoding never reuse a bitmap.
        Bitmap reuse = opts == null || opts.inJustDecodeBounds ? null : opts.inBitmap;
        Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        // Example: a 100×100 ARGB_8888 result needs 40000 bytes, so an inBitmap holding 80000
        // bytes is reused, while one holding 10000 is not and the fresh bitmap is returned.
        if (reuse == null || decoded == null || !reuse.isMutable() || reuse.getAllocationByteCount() < decoded.getByteCount()) {
            return decoded;
        }
        int width = decoded.getWidth();
        int height = decoded.getHeight();
        int[] pixels = new int[width * height];
        decoded.getPixels(pixels, 0, width, 0, 0, width, height);
        // Reconfigured before pixels are set, so the reused bitmap takes the decoded width, height
        // and config.
        reuse.reconfigure(width, height, decoded.getConfig());
        reuse.setPixels(pixels, 0, width, 0, 0, width, height);
        decoded.recycle();
        return reuse;
    }
}
