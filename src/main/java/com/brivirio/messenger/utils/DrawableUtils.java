/*
 * Tints drawables and menu icons through DrawableCompat, either with a color resource resolved
 * against a Context or with a ready color int.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtils {
    public static void tint(Context context, Drawable drawable, @ColorRes int colorRes) {
        // A null drawable is ignored; otherwise the resolved color is set on the wrapper that
        // DrawableCompat.wrap returns.
        if (drawable == null) {
            return;
        }
        Drawable unwrappedDrawable = DrawableCompat.wrap(drawable);
        int color = ContextCompat.getColor(context, colorRes);
        DrawableCompat.setTint(unwrappedDrawable, color);
    }

    public static void tintAllIcons(Menu menu, int color) {
        // Only the menu's direct items are visited, so icons inside submenus keep their current
        // tint.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            tintMenuItemIcon(color, item);
        }
    }

    private static void tintMenuItemIcon(int color, MenuItem item) {
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            // If we don't mutate the drawable, then all drawable's with this id will be tinted
            final Drawable wrapped = DrawableCompat.wrap(drawable);
            drawable.mutate();
            DrawableCompat.setTint(wrapped, color);
            item.setIcon(drawable);
        }
    }
}
