/*
 * Contract for a playback controls overlay that binds to a player, shows or hides, and reports
 * visibility changes.
 */
package com.brivirio.messenger.module.videoplayer;

public interface FensterPlayerController {

    void setMediaPlayer(FensterPlayer player);

    void setEnabled(boolean enabled);

    void show();

    void show(int timeout);

    void hide();

    boolean isVisible();

    void setVisibilityListener(FensterPlayerControllerVisibilityListener listener);
}
