/*
 * Singleton registry of installed emojis. install builds a unicode-to-emoji map and one regex
 * alternation of every unicode, longest first, and publishes the categories last. findAllEmojis
 * runs that regex over text and resolves each match through findEmoji, which also ignores a
 * trailing variation selector. Writes and map reads happen under the instance lock; matching runs
 * outside it on the pattern read at the start.
 */
package com.vanniktech.emoji;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.emoji.EmojiRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the installed emoji categories and finds their emojis in text. install must run once,
 * before any emoji view is created.
 */
public final class EmojiManager {

    /**
     * Emoji variation selector; a match takes it along when it follows the emoji.
     */
    private static final String VARIATION_SELECTOR = "\uFE0F";

    private static final EmojiManager INSTANCE = new EmojiManager();

    /**
     * Volatile and assigned last in setCategories, so a non-null value means the map and pattern
     * of that install are already built.
     */
    private volatile EmojiCategory[] categories;
    /**
     * Guarded by the instance lock; findEmoji and setCategories are synchronized.
     */
    private final Map<String, Emoji> emojiMap = new HashMap<>();
    /**
     * Null until install runs, and also after an install with no emojis; findAllEmojis then finds
     * nothing.
     */
    private Pattern emojiPattern;

    private EmojiManager() {
    }

    public static EmojiManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the provider's categories. A later call replaces the earlier ones.
     */
    public static void install(@NonNull final EmojiProvider provider) {
        INSTANCE.setCategories(Utils.checkNotNull(provider, "provider == null").getCategories());
    }

    private synchronized void setCategories(@NonNull final EmojiCategory[] newCategories) {
        // The map is cleared, so a later install fully replaces the earlier emojis and doesn't
        // merge with them.
        emojiMap.clear();
        final List<String> unicodes = new ArrayList<>();
        for (final EmojiCategory category : newCategories) {
            for (final Emoji emoji : category.getEmojis()) {
                // put returns null only the first time a unicode is seen, so duplicates go into
                // the regex once. A later duplicate still replaces the map entry, so the last
                // category's Emoji wins.
                if (emojiMap.put(emoji.getUnicode(), emoji) == null) {
                    unicodes.add(emoji.getUnicode());
                }
            }
        }
        // Longer sequences first, so that a flag or a sequence wins over its first code point.
        Collections.sort(unicodes, new Comparator<String>() {
            @Override
            public int compare(final String first, final String second) {
                // Descending by length. The regex tries alternatives left to right and takes the
                // first that matches, not the longest, so a 4-character sequence must come before
                // a 2-character prefix of it. Lengths are short, so the subtraction can't
                // overflow.
                return second.length() - first.length();
            }
        });
        final StringBuilder regex = new StringBuilder("(?:");
        for (int i = 0; i < unicodes.size(); i++) {
            if (i > 0) {
                regex.append('|');
            }
            // Pattern.quote keeps characters in the emoji text from acting as regex syntax.
            regex.append(Pattern.quote(unicodes.get(i)));
        }
        // The optional selector sits outside the group, so any matched emoji can take one trailing
        // selector into its range.
        regex.append(")").append(VARIATION_SELECTOR).append('?');
        emojiPattern = unicodes.isEmpty() ? null : Pattern.compile(regex.toString());
        // Written after the pattern, so verifyInstalled only passes once matching works.
        categories = newCategories;
    }

    /**
     * @throws IllegalStateException when install has not run
     */
    public void verifyInstalled() {
        if (categories == null) {
            throw new IllegalStateException("Please install an EmojiProvider through the EmojiManager.install() method first.");
        }
    }

    @NonNull
    EmojiCategory[] getCategories() {
        verifyInstalled();
        return categories;
    }

    /**
     * Every installed emoji in text, left to right, longest match first at each position. Empty
     * when nothing is installed or text is empty.
     */
    @NonNull
    public List<EmojiRange> findAllEmojis(@Nullable final CharSequence text) {
        final List<EmojiRange> result = new ArrayList<>();
        final Pattern pattern;
        // The pattern is read under the lock and then used outside it, so an install running at
        // the same time doesn't block a long scan; the scan keeps using the pattern it started
        // with.
        synchronized (this) {
            pattern = emojiPattern;
        }
        if (pattern == null || TextUtils.isEmpty(text)) {
            return result;
        }
        final Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // The matched text may end in the selector; findEmoji strips it when only the bare
            // form is installed.
            final Emoji emoji = findEmoji(text.subSequence(matcher.start(), matcher.end()));
            if (emoji != null) {
                result.add(new EmojiRange(matcher.start(), matcher.end(), emoji));
            }
        }
        return result;
    }

    /**
     * The installed emoji whose text is candidate (a trailing variation selector ignored), or
     * null.
     */
    @Nullable
    public synchronized Emoji findEmoji(@NonNull final CharSequence candidate) {
        String key = candidate.toString();
        // The form with the selector is tried first, so an emoji installed with its selector keeps
        // it. Only when that form is missing is the selector cut off, for example when the text
        // has the selector but only the bare emoji was installed.
        if (key.endsWith(VARIATION_SELECTOR) && !emojiMap.containsKey(key)) {
            key = key.substring(0, key.length() - VARIATION_SELECTOR.length());
        }
        return emojiMap.get(key);
    }
}
