// Stand-in for the library com.zomato.photofilters (not served by any registry here), written
// from the callers in this tree: only the members they use. The filters work on the Bitmap pixels
// in Java.
package com.zomato.photofilters.imageprocessors.subfilters;

/**
 * Scales every channel's distance from the pixel's luminance by the level: 0 gives grey, 1 keeps
 * the image, above 1 strengthens colours. Negative levels are treated as 0.
 */
public class SaturationSubfilter extends PixelSubfilter {

    private final float mLevel;

    public SaturationSubfilter(float level) {
        mLevel = Math.max(0f, level);
    }

    @Override
    protected void apply(int[] rgb) {
        float gray = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
        for (int c = 0; c < 3; c++) {
            rgb[c] = Math.round(gray + (rgb[c] - gray) * mLevel);
        }
    }
}
