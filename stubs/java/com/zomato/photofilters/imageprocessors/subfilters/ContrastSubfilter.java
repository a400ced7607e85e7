// Stand-in for the library com.zomato.photofilters (not served by any registry here), written
// from the callers in this tree: only the members they use. The filters work on the Bitmap pixels
// in Java.
package com.zomato.photofilters.imageprocessors.subfilters;

/**
 * Scales every channel's distance from mid-grey (128) by the contrast: 1 keeps the image, below 1
 * flattens it, above 1 strengthens it.
 */
public class ContrastSubfilter extends PixelSubfilter {

    private final float mContrast;

    public ContrastSubfilter(float contrast) {
        mContrast = contrast;
    }

    @Override
    protected void apply(int[] rgb) {
        for (int c = 0; c < 3; c++) {
            rgb[c] = Math.round((rgb[c] - 128) * mContrast + 128);
        }
    }
}
