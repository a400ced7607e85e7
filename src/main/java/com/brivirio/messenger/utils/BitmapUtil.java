/*
 * Rasterises a Drawable into a new ARGB_8888 bitmap. It sets the drawable's bounds to the bitmap
 * size and draws it onto a canvas backed by that bitmap. The overload without a size works out
 * width and height, from the intrinsic size or a 24dp fallback in pixels, and then delegates to
 * the explicit-size one.
 */
package com.brivirio.messenger.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Renders drawables (vectors included) into bitmaps for views that draw on a canvas.
 */
public class BitmapUtil {

    /**
     * Size used for drawables without an intrinsic size, such as plain colours.
     */
    private static final float DEFAULT_SIZE_DP = 24f;

    private BitmapUtil() {
    }

    /**
     * Renders the drawable at its intrinsic size. Drawables without one are drawn 24dp square.
     */
    public static Bitmap toBitmap(Drawable drawable, DisplayMetrics metrics) {
        // At a density factor of 2, the 24dp fallback becomes 48 pixels. Intrinsic sizes are
        // already in pixels and are used as they are.
        float defaultSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP, metrics);
        float width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultSize;
        float height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultSize;
        return toBitmap(drawable, metrics, width, height);
    }

    /**
     * Renders the drawable stretched to width x height pixels (rounded, at least 1 each). The
     * bitmap carries the screen density of metrics. The drawable's bounds are changed.
     */
    public static Bitmap toBitmap(Drawable drawable, DisplayMetrics metrics, float width, float height) {
        // Rounding and then clamping keeps createBitmap from receiving 0, which it rejects; 0.4
        // becomes 1.
        int w = Math.max(1, Math.round(width));
        int h = Math.max(1, Math.round(height));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (metrics != null) {
            bitmap.setDensity(metrics.densityDpi);
        }
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, since a drawable paints only inside its bounds.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
