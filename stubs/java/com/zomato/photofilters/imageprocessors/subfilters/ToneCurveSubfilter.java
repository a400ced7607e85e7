// Stand-in for the library com.zomato.photofilters (not served by any registry here), written
// from the callers in this tree: only the members they use. The filters work on the Bitmap pixels
// in Java.
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.geometry.Point;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Maps levels through curves given by knots: first the curve for all channels, then each
 * channel's own curve. A null or empty knot list leaves the levels alone. Between knots the curve
 * is a monotone cubic (Fritsch-Carlson) interpolation, and outside them it stays flat.
 */
public class ToneCurveSubfilter extends PixelSubfilter {

    private final int[] mRgb;
    private final int[] mRed;
    private final int[] mGreen;
    private final int[] mBlue;

    public ToneCurveSubfilter(Point[] rgbKnots, Point[] redKnots, Point[] greenKnots, Point[] blueKnots) {
        mRgb = buildCurve(rgbKnots);
        mRed = buildCurve(redKnots);
        mGreen = buildCurve(greenKnots);
        mBlue = buildCurve(blueKnots);
    }

    @Override
    protected void apply(int[] rgb) {
        rgb[0] = mRed[mRgb[rgb[0]]];
        rgb[1] = mGreen[mRgb[rgb[1]]];
        rgb[2] = mBlue[mRgb[rgb[2]]];
    }

    /**
     * Returns a 256-entry lookup table for the knots, or the identity table when there are none.
     */
    static int[] buildCurve(Point[] knots) {
        int[] table = new int[256];
        if (knots == null || knots.length == 0) {
            for (int i = 0; i < 256; i++) {
                table[i] = i;
            }
            return table;
        }
        Point[] points = knots.clone();
        Arrays.sort(points, new Comparator<Point>() {
            @Override
            public int compare(Point l, Point r) {
                return Float.compare(l.x, r.x);
            }
        });
        int n = points.length;
        if (n == 1) {
            Arrays.fill(table, clamp(Math.round(points[0].y)));
            return table;
        }
        // Secants and tangents of the monotone cubic.
        float[] delta = new float[n - 1];
        for (int k = 0; k < n - 1; k++) {
            float dx = points[k + 1].x - points[k].x;
            delta[k] = dx == 0 ? 0 : (points[k + 1].y - points[k].y) / dx;
        }
        float[] m = new float[n];
        m[0] = delta[0];
        m[n - 1] = delta[n - 2];
        for (int k = 1; k < n - 1; k++) {
            m[k] = delta[k - 1] * delta[k] <= 0 ? 0 : (delta[k - 1] + delta[k]) / 2;
        }
        for (int k = 0; k < n - 1; k++) {
            if (delta[k] == 0) {
                m[k] = 0;
                m[k + 1] = 0;
            } else {
                float a = m[k] / delta[k];
                float b = m[k + 1] / delta[k];
                float s = a * a + b * b;
                if (s > 9) {
                    float t = (float) (3 / Math.sqrt(s));
                    m[k] = t * a * delta[k];
                    m[k + 1] = t * b * delta[k];
                }
            }
        }
        int k = 0;
        for (int x = 0; x < 256; x++) {
            float y;
            if (x <= points[0].x) {
                y = points[0].y;
            } else if (x >= points[n - 1].x) {
                y = points[n - 1].y;
            } else {
                while (k < n - 2 && x > points[k + 1].x) {
                    k++;
                }
                float h = points[k + 1].x - points[k].x;
                if (h == 0) {
                    y = points[k + 1].y;
                } else {
                    float t = (x - points[k].x) / h;
                    float t2 = t * t;
                    float t3 = t2 * t;
                    y = (2 * t3 - 3 * t2 + 1) * points[k].y + (t3 - 2 * t2 + t) * h * m[k]
                            + (-2 * t3 + 3 * t2) * points[k + 1].y + (t3 - t2) * h * m[k + 1];
                }
            }
            table[x] = clamp(Math.round(y));
        }
        return table;
    }
}
