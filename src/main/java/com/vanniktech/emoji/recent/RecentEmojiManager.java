/*
 * Keeps Data entries of emoji plus time of use, newest first. The stored string is read once, on
 * the first getRecentEmojis or addEmoji call. addEmoji moves an emoji to the front with the
 * current time and trims the list to MAX_RECENTS. persist rebuilds the whole string and writes it
 * with apply, so callers must call it to keep changes.
 */
package com.vanniktech.emoji.recent;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.emoji.Emoji;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps at most 40 recent emojis in memory and stores them in shared preferences as
 * "unicode;timestamp" entries joined by "~".
 */
public final class RecentEmojiManager implements RecentEmoji {
    /**
     * Upper bound enforced both after loading and after every add.
     */
    private static final int MAX_RECENTS = 40;
    private static final String PREFERENCE_NAME = "emoji-recent-manager";
    private static final String RECENT_EMOJIS = "recent-emojis";
    private static final String EMOJI_DELIMITER = "~";
    private static final String TIME_DELIMITER = ";";

    @NonNull
    private final Context context;
    @NonNull
    private final List<Data> emojis = new ArrayList<>();
    /**
     * Set before parsing starts, so even an empty or unreadable stored value is read only once.
     */
    private boolean loaded;

    public RecentEmojiManager(@NonNull final Context context) {
        // Uses the application context when there is one, so the manager does not hold on to an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    @NonNull
    public Collection<Emoji> getRecentEmojis() {
        // The list is sorted again on every read, so the result is newest first by timestamp.
        load();
        sortNewestFirst();
        final List<Emoji> result = new ArrayList<>(emojis.size());
        for (final Data data : emojis) {
            result.add(data.emoji);
        }
        return result;
    }

    @Override
    public void addEmoji(@NonNull final Emoji emoji) {
        load();
        // The time of use is the current wall-clock time in milliseconds.
        add(emoji, System.currentTimeMillis());
    }

    /**
     * Writes the list; an empty list leaves the stored value as it is.
     */
    @Override
    public void persist() {
        // Skipping an empty list means a stored value can never be cleared through this method.
        if (emojis.isEmpty()) {
            return;
        }
        final StringBuilder builder = new StringBuilder();
        for (final Data data : emojis) {
            if (builder.length() > 0) {
                builder.append(EMOJI_DELIMITER);
            }
            // Each entry is emoji text, ";" and the time in milliseconds. Two entries with times
            // 200 and 100 become "<text>;200~<text>;100".
            builder.append(data.emoji.getUnicode()).append(TIME_DELIMITER).append(data.timestamp);
        }
        getPreferences().edit().putString(RECENT_EMOJIS, builder.toString()).apply();
    }

    /**
     * Reads the stored list once. Entries that are malformed or no longer installed are dropped.
     */
    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        // A missing key reads as the empty string, which the next check ends on.
        final String stored = getPreferences().getString(RECENT_EMOJIS, "");
        if (stored.isEmpty()) {
            return;
        }
        // split takes a regex, but "~" and ";" have no special meaning in one, so they split
        // literally.
        for (final String entry : stored.split(EMOJI_DELIMITER)) {
            final String[] parts = entry.split(TIME_DELIMITER);
            // An entry must split into exactly text and time; anything else is dropped.
            if (parts.length != 2) {
                continue;
            }
            // Resolves the text against the installed emojis; text that is not found yields null
            // and the entry is dropped.
            final Emoji emoji = EmojiManager.getInstance().findEmoji(parts[0]);
            if (emoji == null) {
                continue;
            }
            try {
                final long timestamp = Long.parseLong(parts[1]);
                // Stored entries are older than anything added since; keep the newer one.
                if (!contains(emoji)) {
                    // When the stored string repeats an emoji, the first occurrence wins, whatever
                    // its timestamp.
                    emojis.add(new Data(emoji, timestamp));
                }
            } catch (NumberFormatException ignored) {
                // A damaged entry is skipped.
            }
        }
        // Sorting before trimming means the entries dropped past MAX_RECENTS are the oldest.
        sortNewestFirst();
        while (emojis.size() > MAX_RECENTS) {
            emojis.remove(emojis.size() - 1);
        }
    }

    private void sortNewestFirst() {
        Collections.sort(emojis, new Comparator<Data>() {
            @Override
            public int compare(final Data first, final Data second) {
                // Arguments are reversed for descending order, so a timestamp of 200 sorts before
                // 100.
                return Long.compare(second.timestamp, first.timestamp);
            }
        });
    }

    private boolean contains(final Emoji emoji) {
        for (final Data data : emojis) {
            if (data.emoji.equals(emoji)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes an earlier entry of the emoji, puts it first, and keeps at most MAX_RECENTS.
     */
    private void add(final Emoji emoji, final long timestamp) {
        // Removes every earlier entry of this emoji, so it appears only once after the add.
        final Iterator<Data> iterator = emojis.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().emoji.equals(emoji)) {
                iterator.remove();
            }
        }
        emojis.add(0, new Data(emoji, timestamp));
        if (emojis.size() > MAX_RECENTS) {
            // Index MAX_RECENTS is the 41st element, the last one. Only one can be over the limit
            // after a single add.
            emojis.remove(MAX_RECENTS);
        }
    }

    private SharedPreferences getPreferences() {
        // Private mode keeps the file readable only by this app.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static final class Data {
        final Emoji emoji;
        final long timestamp;

        Data(final Emoji emoji, final long timestamp) {
            this.emoji = emoji;
            this.timestamp = timestamp;
        }
    }
}
