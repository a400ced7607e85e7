/*
 * Lazily created, process-wide supplier that answers Fresco's debug overlay question by reading a
 * boolean setting each time it is asked.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;

import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.facebook.common.internal.Supplier;

/**
 * Tells Fresco whether to draw its debug overlay (image size, format and origin) over each image.
 * The answer is read from the settings on every call, so switching the setting takes effect on the
 * next drawn image.
 */
public class DebugOverlaySupplierSingleton implements Supplier<Boolean> {

    /**
     * Settings key of the overlay switch; off unless set.
     */
    public static final String KEY_DEBUG_IMAGE_OVERLAY = "key_debug_image_overlay";

    private static DebugOverlaySupplierSingleton sInstance;

    private final SettingsHelperPref mSettingsHelperPref;

    private DebugOverlaySupplierSingleton(Context context) {
        // Only the application context is passed on, so the shared instance does not keep the
        // caller's context.
        mSettingsHelperPref = SettingsHelperPref.newInstance(context.getApplicationContext());
    }

    /**
     * Created on the first call; later calls return the same instance whatever context they pass.
     */
    public static synchronized DebugOverlaySupplierSingleton getInstance(Context context) {
        // Synchronized, so concurrent first calls still create only one instance.
        if (sInstance == null) {
            sInstance = new DebugOverlaySupplierSingleton(context);
        }
        return sInstance;
    }

    @Override
    public Boolean get() {
        return mSettingsHelperPref.getSetting(KEY_DEBUG_IMAGE_OVERLAY, false);
    }
}
