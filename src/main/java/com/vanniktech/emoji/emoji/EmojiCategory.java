/*
 * Contract for one tab's emojis plus a flag telling whether it is the recent tab.
 */
package com.vanniktech.emoji.emoji;

import androidx.annotation.NonNull;

/**
 * Source of one emoji tab. The recent category's emojis come from the recent store instead.
 */
public interface EmojiCategory {

    @NonNull
    Emoji[] getEmojis();

    boolean isRecent();
}
