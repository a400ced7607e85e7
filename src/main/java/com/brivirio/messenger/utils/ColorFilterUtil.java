/*
 * Produces tinted drawables and darker colour variants for UI elements. getColoredDrawable loads a
 * resource, mutates it and applies the SRC_IN filter from setColorFilter. getColoredCircle and
 * getDarkerColor build their results from the colour alone and keep no state.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

/**
 * Tinting helpers.
 */
public class ColorFilterUtil {

    private ColorFilterUtil() {
    }

    /**
     * A new filled oval of the given colour, sized by the view it is set on.
     */
    public static GradientDrawable getColoredCircle(Context context, int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }

    /**
     * The drawable resource tinted with color. The drawable is mutated first, so other users of the
     * same resource keep their colour.
     */
    public static Drawable getColoredDrawable(Context context, int color, int drawableResId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        // Returns null when the resource can't be resolved, so callers must check.
        if (drawable == null) {
            return null;
        }
        // mutate may return a different instance, so the returned one is used from here on.
        drawable = drawable.mutate();
        setColorFilter(color, drawable);
        return drawable;
    }

    /**
     * Replaces the drawable's colours with color, keeping its shape (SRC_IN).
     */
    public static void setColorFilter(int color, Drawable drawable) {
        if (drawable != null) {
            // SRC_IN uses the drawable's own alpha as a mask and fills it with color, so
            // transparent areas stay transparent.
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * The colour with its red, green and blue parts multiplied by factor (0..1), alpha kept. For
     * example 0.6f turns 0xFF8040C0 into 0xFF4D2673.
     */
    public static int getDarkerColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        // The cap matters only for factors above 1: red 200 with factor 1.5 gives 300, stored as
        // 255.
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }
}
