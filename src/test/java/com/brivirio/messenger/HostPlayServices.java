/*
 * Makes Google's availability check always answer SUCCESS, so code that checks before using Play
 * services goes ahead.
 */
package com.brivirio.messenger;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device has Google Play services: the library's check, which looks for Google's signed
 * package, answers that they are there (the host's place picker is registered by HostApplication).
 */
@Implements(GoogleApiAvailability.class)
public class HostPlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // SUCCESS for any context, without looking at the installed packages.
        return ConnectionResult.SUCCESS;
    }
}
