/*
 * Default ActivityDelegate that only tracks the activity it serves. A subclass that overrides
 * these methods keeps mActivity current only if it calls super.
 */
package com.brivirio.messenger.common;

import android.app.Activity;

/**
 * Keeps the activity currently served in {@link #mActivity}: set by onCreate and onResume,
 * cleared by onPause, so it is non-null only while the activity is in the foreground or being
 * created.
 */
public abstract class BaseActivityDelegate implements ActivityDelegate {

    protected Activity mActivity;

    @Override
    public void onCreate(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onResume(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onPause(Activity activity) {
        // After a pause, code that reads mActivity must handle null.
        mActivity = null;
    }
}
