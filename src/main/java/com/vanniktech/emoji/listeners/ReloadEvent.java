/*
 * Event that carries a single emoji, set when the event is created and returned unchanged by its
 * getter.
 */
package com.vanniktech.emoji.listeners;

import com.vanniktech.emoji.emoji.Emoji;

public class ReloadEvent {

    private Emoji emoji;

    public ReloadEvent(Emoji emoji) {
        this.emoji = emoji;
    }

    public Emoji getEmoji() {
        return emoji;
    }
}
