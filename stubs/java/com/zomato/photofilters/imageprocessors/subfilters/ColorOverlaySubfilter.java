// Stand-in for the library com.zomato.photofilters (not served by any registry here), written
// from the callers in this tree: only the members they use. The filters work on the Bitmap pixels
// in Java.
package com.zomato.photofilters.imageprocessors.subfilters;

/**
 * Adds a colour over the image: each channel gains depth times that channel's factor (0..1).
 * For example depth 100 with red 0.9 adds 90 to red.
 */
public class ColorOverlaySubfilter extends PixelSubfilter {

    private final int mRed;
    private final int mGreen;
    private final int mBlue;

    public ColorOverlaySubfilter(int depth, float red, float green, float blue) {
        mRed = Math.round(depth * red);
        mGreen = Math.round(depth * green);
        mBlue = Math.round(depth * blue);
    }

    @Override
    protected void apply(int[] rgb) {
        rgb[0] += mRed;
        rgb[1] += mGreen;
        rgb[2] += mBlue;
    }
}
