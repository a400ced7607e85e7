/*
 * Rotates a rectangle with an android.graphics.Matrix and rounds the result outward; the class
 * keeps no state and cannot be instantiated.
 */
package com.brivirio.messenger.module.draw;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rotation helpers for hit tests of rotated elements.
 */
public final class RotateUtils {

    private RotateUtils() {
    }

    /**
     * Replaces rect by the bounding box of rect rotated by degrees around (pivotX, pivotY).
     */
    public static void rotateRect(int degrees, int pivotX, int pivotY, Rect rect) {
        // Any multiple of 360, including -360, leaves rect untouched.
        if (degrees % 360 == 0) {
            return;
        }
        RectF rectF = new RectF(rect);
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, pivotX, pivotY);
        matrix.mapRect(rectF);
        // roundOut floors left and top and ceils right and bottom, so the box never shrinks.
        rectF.roundOut(rect);
    }
}
