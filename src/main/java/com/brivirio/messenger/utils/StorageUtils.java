/*
 * Picks the directory for the app's cache files, preferring external storage and falling back to
 * internal storage.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage locations of the app.
 */
public class StorageUtils {

    private StorageUtils() {
    }

    /**
     * The app's cache directory on external storage when it is mounted and can be created,
     * otherwise the internal cache directory. Both are removed with the app and need no
     * permission.
     */
    public static File getCacheDirectory(Context context) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalCacheDir can still return null, which the next check handles.
            cacheDir = context.getExternalCacheDir();
        }
        // An external directory that neither exists nor can be created is dropped, so callers
        // always get a directory that existed or was just made, or the internal one.
        if (cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdirs())) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }
}
