// Stand-in for the library com.google.android.gms:play-services-analytics (the served 8.4.0 is
// support-library based and does not run here), written from the callers in this tree: only the
// members they use. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point that hands out trackers. One instance per process.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
