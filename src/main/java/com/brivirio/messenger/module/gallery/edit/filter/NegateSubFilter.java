/*
 * Inverts the colors of a bitmap in place. It reads every pixel, flips each pixel's RGB bits,
 * writes the pixels back and returns the same bitmap object.
 */
package com.brivirio.messenger.module.gallery.edit.filter;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.SubFilter;

public class NegateSubFilter implements SubFilter {
    private static final int RGB_MASK = 0x00ffffff;
    /**
     * The tag is static, so a tag set through one instance is shared by all of them.
     */
    private static String tag = "";

    @Override
    public Bitmap process(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Invert the RGB channels, keeping alpha
        for (int i = 0; i < pixels.length; i++) {
            // Example: 0xFF336699 becomes 0xFFCC9966. XOR with 0xff turns each channel value c
            // into 255 minus c.
            pixels[i] ^= RGB_MASK;
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void setTag(Object tag) {
        this.tag = (String) tag;
    }
}
