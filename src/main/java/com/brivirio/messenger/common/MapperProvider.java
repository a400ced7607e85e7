/*
 * Builds one Moshi instance with the app's date and file adapters when the class is initialised,
 * and both getters return that same instance, so all callers share one adapter cache.
 */
package com.brivirio.messenger.common;

import com.brivirio.messenger.common.local.DateAdapter;
import com.brivirio.messenger.common.local.FileAdapter;
import com.squareup.moshi.Moshi;

/**
 * Holds the single Moshi instance shared by the app. Dates are written as epoch milliseconds in a
 * string and files as their absolute path.
 */
public final class MapperProvider {

    private static final Moshi sMoshi = new Moshi.Builder()
            .add(new DateAdapter())
            .add(new FileAdapter())
            .build();

    private MapperProvider() {
    }

    public static Moshi getMapper() {
        return sMoshi;
    }

    /**
     * Same instance as {@link #getMapper()}.
     */
    public static Moshi getInstance() {
        return sMoshi;
    }
}
