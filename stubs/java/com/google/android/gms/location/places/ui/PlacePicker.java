// Stand-in for the library com.google.android.gms:play-services-places (its Place Picker is not
// served by any registry here), written from the callers in this tree: only the members they use.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * Starts a place picking activity and reads its result. The picker is whatever activity handles
 * ACTION_PICK_PLACE; it answers with the extras EXTRA_NAME, EXTRA_ADDRESS, EXTRA_LATITUDE and
 * EXTRA_LONGITUDE.
 */
public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_NAME = "com.google.android.gms.location.places.ui.name";
    public static final String EXTRA_ADDRESS = "com.google.android.gms.location.places.ui.address";
    public static final String EXTRA_LATITUDE = "com.google.android.gms.location.places.ui.latitude";
    public static final String EXTRA_LONGITUDE = "com.google.android.gms.location.places.ui.longitude";

    private PlacePicker() {
    }

    /**
     * The place in a picker's result, or null when the result carries no position.
     */
    public static Place getPlace(Context context, Intent data) {
        if (data == null || !data.hasExtra(EXTRA_LATITUDE) || !data.hasExtra(EXTRA_LONGITUDE)) {
            return null;
        }
        return new Place(data.getCharSequenceExtra(EXTRA_NAME), data.getCharSequenceExtra(EXTRA_ADDRESS),
                new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0), data.getDoubleExtra(EXTRA_LONGITUDE, 0)));
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        /**
         * @throws GooglePlayServicesNotAvailableException when no installed activity picks places
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            PackageManager packageManager = activity.getPackageManager();
            if (packageManager == null || intent.resolveActivity(packageManager) == null) {
                throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
            }
            return intent;
        }
    }
}
