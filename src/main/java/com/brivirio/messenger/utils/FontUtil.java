/*
 * Loads typefaces and caches them by path for the life of the process, so each path is created
 * only once.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.brivirio.messenger.module.settings.font.FontInfo;

import java.util.Hashtable;

public final class FontUtil {

    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    private FontUtil() {
    }

    public static Typeface loadFont(Context context, FontInfo fontInfo) {
        // The check, create and store steps all hold the cache lock, so concurrent callers asking
        // for one path never create two typefaces.
        synchronized (typefaceCache) {
            String path = fontInfo.getPath();
            if (!typefaceCache.containsKey(path)) {
                Typeface t;
                if (fontInfo.isIsFromAssets()) {
                    t = Typeface.createFromAsset(context.getAssets(), path);
                    typefaceCache.put(path, t);
                } else {
                    // Non-asset paths are passed to Typeface.create as a family name; once a path
                    // is cached, its isIsFromAssets flag is no longer consulted.
                    t = Typeface.create(path, Typeface.NORMAL);
                    typefaceCache.put(path, t);
                }
            }
            return typefaceCache.get(path);
        }
    }
}
