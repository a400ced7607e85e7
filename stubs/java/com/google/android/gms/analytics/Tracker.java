// Stand-in for the library com.google.android.gms:play-services-analytics (the served 8.4.0 is
// support-library based and does not run here), written from the callers in this tree: only the
// members they use. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Accepts hits and drops them: this build has no analytics back end.
 */
public class Tracker {

    private final String mTrackingId;
    private boolean mAutoActivityTracking;
    private boolean mExceptionReporting;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        mExceptionReporting = enabled;
    }

    /**
     * Records nothing.
     */
    public void send(Map<String, String> params) {
    }
}
