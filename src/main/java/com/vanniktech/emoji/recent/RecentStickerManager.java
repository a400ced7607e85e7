/*
 * Keeps the most recently used stickers in memory and saves them in private shared preferences as
 * a single string. getRecentEmojis loads that string while the in-memory list is empty, looking up
 * each saved server id through the sticker manager, and returns the stickers newest first.
 * addSticker moves a sticker to the front of the list with the current time, and persist writes
 * the list back. The list never holds more than 40 entries, and each sticker appears in it at most
 * once.
 */
package com.vanniktech.emoji.recent;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.core.manager.StickerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;

public class RecentStickerManager implements IRecentSticker {
    /**
     * Cap on the number of entries: when an add pushes the list past it, the entry at the end of
     * the list is dropped.
     */
    private static final int MAX_RECENTS = 40;
    /**
     * Name of the preference file; the whole list is saved under a single key inside it.
     */
    private static final String PREFERENCE_NAME = "stickers-recent-manager2";
    private static final String RECENT_EMOJIS = "recent-stickers";
    private static final String EMOJI_DELIMITER = "~";
    private static final String TIME_DELIMITER = ";";
    private final Logger logger;
    @NonNull
    private final Context context;
    @NonNull
    private StickerList emojiList;

    public RecentStickerManager(@NonNull final Context context) {
        this.logger = LoggerProvider.getLogger(this.getClass());
        // The list starts empty, so the first call to getRecentEmojis reads the saved string.
        this.emojiList = new StickerList(0);
        this.context = context.getApplicationContext();
    }

    @Override
    @NonNull
    public List<Sticker> getRecentEmojis() {
        // Saved data is read only while the in-memory list is empty; if loading finds no usable
        // entries, the next call reads the preferences again.
        if (this.emojiList.size() == 0) {
            final String persistedEmojis = this.getPreferences().getString("recent-stickers", "");
            // Only server ids are saved, so each sticker is looked up again here; ids with no
            // matching sticker are logged and skipped.
            StickerManager stickerManager = BriviRioApplication.getInstance().getCoreService().getStickerManager();
            if (persistedEmojis.length() > 0) {
                // Entries are "serverId;timestamp" separated by "~"
                final StringTokenizer emojiTokens = new StringTokenizer(persistedEmojis, "~");
                // The token count is only an upper bound on the final size, since malformed or
                // unknown entries are dropped.
                this.emojiList = new StickerList(emojiTokens.countTokens());

                while (emojiTokens.hasMoreTokens()) {
                    String data = emojiTokens.nextToken();
                    final String[] parts = data.split(";");
                    if (parts.length == 2) {
                        // A part that is not a number makes Long.parseLong throw
                        // NumberFormatException, and nothing here catches it.
                        long serverId = Long.parseLong(parts[0]);
                        long timestamp = Long.parseLong(parts[1]);
                        Sticker sticker = stickerManager.findStickerByServerId(serverId);
                        if (sticker != null) {
                            // Keeping the saved timestamp, rather than the current time, preserves
                            // the saved order once getEmojis sorts the list.
                            this.emojiList.add(sticker, timestamp);
                        } else {
                            logger.error("sticker by serverId {} not found", serverId);
                        }
                    } else {
                        logger.error("parts.length != 2 for {}", data);
                    }
                }
            } else {
                this.emojiList = new StickerList(0);
            }
        }

        // getEmojis sorts the internal list in place, newest first, and returns a new list that
        // holds only the stickers.
        return this.emojiList.getEmojis();
    }

    @Override
    public void addSticker(@NonNull final Sticker sticker) {
        // Call getRecentEmojis before this: if this adds to a list that has not been loaded, later
        // calls skip loading, and the saved entries are replaced the next time persist runs.
        this.emojiList.add(sticker);
    }

    @Override
    public void persist() {
        final int size = this.emojiList.size();
        logger.debug("persist {} recent stickers", size);
        // With no entries nothing is written, so any previously saved stickers stay in the
        // preferences.
        if (size > 0) {
            final StringBuilder builder = new StringBuilder();
            // For example, id 12 used at time 1000 and id 7 used at time 900 build
            // "12;1000~7;900~" before the trailing delimiter is removed.
            for (final Data emojiHolder : this.emojiList) {
                builder.append(emojiHolder.emoji.getServerId())
                        .append(";")
                        .append(emojiHolder.timestamp)
                        .append("~");
            }

            // Removes the trailing "~"; size is greater than zero here, so the builder is never
            // empty at this point.
            builder.setLength(builder.length() - 1);
            // apply writes asynchronously, so this method returns before the value reaches disk.
            this.getPreferences().edit().putString(RECENT_EMOJIS, builder.toString()).apply();
        }
    }

    private SharedPreferences getPreferences() {
        return this.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Ordered list of sticker and timestamp pairs that backs the manager; it removes duplicates on
     * insert and caps its size.
     */
    static class StickerList implements Iterable<Data> {
        private static final Logger logger = LoggerProvider.getLogger(StickerList.class);
        static final Comparator<Data> COMPARATOR = new Comparator<Data>() {
            @Override
            public int compare(final Data oneEmoji, final Data twoEmoji) {
                // The arguments are compared in reverse so that larger timestamps come first; for
                // example, 900 and 1000 end up in the order 1000, 900.
                return Long.valueOf(twoEmoji.timestamp).compareTo(oneEmoji.timestamp);
            }
        };
        @NonNull
        private final List<Data> emojis;

        StickerList(final int size) {
            this.emojis = new ArrayList<>(size);
        }

        void add(final Sticker emoji) {
            this.add(emoji, System.currentTimeMillis());
        }

        /**
         * Removes every holder whose sticker equals the new one and then inserts at index 0, so
         * using a sticker again moves it to the front with the new timestamp.
         */
        void add(final Sticker emoji, final long timestamp) {
            final Iterator<Data> iterator = this.emojis.iterator();
            while (iterator.hasNext()) {
                final Data holder = iterator.next();
                if (holder.emoji.equals(emoji)) {
                    iterator.remove();
                }
            }

            this.emojis.add(0, new Data(emoji, timestamp));
            logger.debug("total size {}", this.emojis.size());
            // Each add inserts exactly one entry after removing duplicates, so the size can pass
            // the cap by at most one, and removing index 40 brings it back to 40.
            if (this.emojis.size() > MAX_RECENTS) {
                logger.debug("remove by index {}", MAX_RECENTS);
                this.emojis.remove(MAX_RECENTS);
            }
        }

        List<Sticker> getEmojis() {
            // Sorting in place also changes the order in which persist walks the list.
            Collections.sort(this.emojis, COMPARATOR);
            final List<Sticker> result = new ArrayList<>(this.emojis.size());
            for (final Data data : this.emojis) {
                result.add(data.emoji);
            }

            return result;
        }

        int size() {
            return this.emojis.size();
        }

        @Override
        public Iterator<Data> iterator() {
            return this.emojis.iterator();
        }
    }

    /**
     * A sticker paired with the time it was last used, in milliseconds, taken either from
     * currentTimeMillis or from the saved string.
     */
    static class Data {
        final Sticker emoji;
        final long timestamp;

        Data(final Sticker emoji, final long timestamp) {
            this.emoji = emoji;
            this.timestamp = timestamp;
        }
    }
}
