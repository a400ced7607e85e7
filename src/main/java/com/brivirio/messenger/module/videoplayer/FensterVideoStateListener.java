/*
 * Callbacks for playback events: playing, buffering, first frame rendered, and stopping with an
 * error resource id.
 */
package com.brivirio.messenger.module.videoplayer;

public interface FensterVideoStateListener {
    void onPlay();
    void onBuffer();
    void onFirstVideoFrameRendered();
    boolean onStopWithExternalError(int errorResId);
}
