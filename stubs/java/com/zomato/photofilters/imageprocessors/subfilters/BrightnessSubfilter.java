// Stand-in for the library com.zomato.photofilters (not served by any registry here), written
// from the callers in this tree: only the members they use. The filters work on the Bitmap pixels
// in Java.
package com.zomato.photofilters.imageprocessors.subfilters;

/**
 * Adds the brightness (-255..255) to every channel.
 */
public class BrightnessSubfilter extends PixelSubfilter {

    private final int mBrightness;

    public BrightnessSubfilter(int brightness) {
        mBrightness = brightness;
    }

    @Override
    protected void apply(int[] rgb) {
        rgb[0] += mBrightness;
        rgb[1] += mBrightness;
        rgb[2] += mBrightness;
    }
}
