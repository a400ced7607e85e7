// Stand-in for the library com.zomato.photofilters (not served by any registry here), written
// from the callers in this tree: only the members they use. The filters work on the Bitmap pixels
// in Java.
package com.zomato.photofilters.geometry;

/**
 * A knot of a tone curve: input level x maps to output level y, both 0..255.
 */
public class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
