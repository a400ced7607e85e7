package com.brivirio.messenger.module.videoplayer;

/**
 * The playback a FensterPlayerController drives. Times are in milliseconds.
 */
public interface FensterPlayer {

    void start();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int positionMs);

    boolean isPlaying();

    /**
     * How much of the media is buffered, 0 to 100.
     */
    int getBufferPercentage();

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();
}
