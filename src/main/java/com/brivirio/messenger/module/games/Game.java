/*
 * Immutable holder of three strings, each set once in the constructor without checks, so any of
 * them may be null.
 */
package com.brivirio.messenger.module.games;

/**
 * A web game offered in the games list: its name, the teaser picture and the page that runs it.
 */
public class Game {

    private final String mTitle;
    private final String mPreviewUrl;
    private final String mGameUrl;

    public Game(String title, String previewUrl, String gameUrl) {
        mTitle = title;
        mPreviewUrl = previewUrl;
        mGameUrl = gameUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPreviewUrl() {
        return mPreviewUrl;
    }

    public String getGameUrl() {
        return mGameUrl;
    }
}
