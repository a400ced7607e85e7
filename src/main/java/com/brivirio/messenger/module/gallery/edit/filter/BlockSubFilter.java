/*
 * Turns a bitmap into pure black and white in place. It reads every pixel into an array and
 * replaces each one with white or black according to the mean of its three color channels. It then
 * writes the array back and returns the same bitmap object.
 */
package com.brivirio.messenger.module.gallery.edit.filter;

import android.graphics.Bitmap;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.utils.ImageUtil;
import com.zomato.photofilters.imageprocessors.SubFilter;

import org.slf4j.Logger;

public class BlockSubFilter implements SubFilter {
    /**
     * The tag is static, so setTag on any instance changes the tag that every instance returns.
     */
    private static String tag = "";
    private final Logger logger = LoggerProvider.getLogger(getClass());

    @Override
    public Bitmap process(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int lightColor = ImageUtil.rgb2color(255, 255, 255);
        int darkColor = ImageUtil.rgb2color(0, 0, 0);

        // Threshold each pixel's average brightness to pure white or black
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int r = color >> 16 & 0xff;
            int g = color >> 8 & 0xff;
            int b = color & 0xff;

            int gray = (r + g + b) / 3;
            // Example: channels 120, 90 and 60 average to 90, which is below 100, so the pixel
            // becomes darkColor. Integer division truncates, so an average of 99.7 counts as 99.
            pixels[i] = gray >= 100 ? lightColor : darkColor;
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public void setTag(Object tag) {
        this.tag = (String) tag;
    }
}
