/*
 * Store that returns the recent emojis as a collection, records an emoji with addEmoji, and writes
 * its state out with persist.
 */
package com.vanniktech.emoji.recent;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.emoji.Emoji;

import java.util.Collection;

/**
 * Recent emoji store. Changes made by addEmoji are kept until persist is called.
 */
public interface RecentEmoji {

    /**
     * Most recently used first.
     */
    @NonNull
    Collection<Emoji> getRecentEmojis();

    void addEmoji(@NonNull Emoji emoji);

    void persist();
}
