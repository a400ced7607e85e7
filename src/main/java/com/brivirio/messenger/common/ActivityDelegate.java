/*
 * Lifecycle callbacks that an activity forwards to a helper object, each passing the activity
 * itself.
 */
package com.brivirio.messenger.common;

import android.app.Activity;

/**
 * Receives the lifecycle steps of the activity it serves. The activity calls these from its own
 * onCreate, onResume and onPause.
 */
public interface ActivityDelegate {

    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);
}
