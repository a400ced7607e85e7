/*
 * Hands out one shared player that is created on first request and reset on every request, so a
 * new caller takes over the player from any earlier caller.
 */
package com.brivirio.messenger.module.audio;

/**
 * The player for ".opus" voice messages. Android's own media player decodes Ogg Opus, so this is
 * one shared {@link AndroidMediaPlayer}, reset before each new source.
 */
public class OpusPlayer extends AndroidMediaPlayer {

    private static OpusPlayer sInstance;

    /**
     * Synchronized, so concurrent first calls create only one instance and two resets never
     * interleave.
     */
    public static synchronized OpusPlayer getInstance() {
        if (sInstance == null) {
            sInstance = new OpusPlayer();
        }
        sInstance.reset();
        return sInstance;
    }
}
