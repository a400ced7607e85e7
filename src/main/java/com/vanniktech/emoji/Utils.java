/*
 * Holds one static null check that throws IllegalArgumentException with the caller's message. A
 * private constructor keeps the class from being instantiated.
 */
package com.vanniktech.emoji;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Small checks shared by the emoji classes.
 */
public final class Utils {

    /**
     * Private so that only the static helper is usable.
     */
    private Utils() {
    }

    /**
     * Returns reference, or throws IllegalArgumentException with message when it is null.
     */
    @NonNull
    public static <T> T checkNotNull(@Nullable final T reference, final String message) {
        if (reference == null) {
            throw new IllegalArgumentException(message);
        }
        return reference;
    }
}
