/*
 * Callback telling a listener whether the playback controls just became shown or hidden.
 */
package com.brivirio.messenger.module.videoplayer;

public interface FensterPlayerControllerVisibilityListener {
    void onControlsVisibilityChange(boolean isVisible);
}
