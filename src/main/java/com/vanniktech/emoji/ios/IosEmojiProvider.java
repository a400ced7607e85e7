/*
 * Builds eight fixed EmojiCategory objects once, in the constructor, and hands them out through
 * getCategories. Seven categories come from ranges, which expands inclusive pairs of code points
 * into one Emoji per code point. The last comes from flags, which turns each two-letter code in
 * FLAG_COUNTRIES into a pair of regional indicator code points. Every category reports isRecent as
 * false.
 */
package com.vanniktech.emoji.ios;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard Unicode emoji in eight categories: people, nature, food, activity, travel,
 * objects, symbols and flags. They are drawn from their text with the system emoji font, so no
 * image files are needed.
 */
public final class IosEmojiProvider implements EmojiProvider {

    /**
     * Country codes whose regional-indicator pairs form the flags category.
     */
    private static final String[] FLAG_COUNTRIES = {
            "US", "GB", "CA", "AU", "NZ", "IE", "DE", "FR", "IT", "ES", "PT", "NL", "BE", "CH",
            "AT", "SE", "NO", "DK", "FI", "IS", "PL", "CZ", "SK", "HU", "RO", "BG", "GR", "TR",
            "UA", "BY", "RU", "EE", "LV", "LT", "RS", "HR", "SI", "IL", "EG", "SA", "AE", "IN",
            "PK", "CN", "JP", "KR", "TW", "HK", "SG", "MY", "ID", "TH", "VN", "PH", "BR", "AR",
            "CL", "CO", "PE", "MX", "ZA", "NG", "KE", "MA"
    };

    /**
     * Built once; getCategories returns this same array on every call, not a copy.
     */
    private final EmojiCategory[] categories;

    public IosEmojiProvider() {
        // The order of this array is the order callers receive the categories in.
        categories = new EmojiCategory[]{
                new IosEmojiCategory(ranges(
                        0x1F600, 0x1F64F,
                        0x1F910, 0x1F92F,
                        0x1F440, 0x1F450,
                        0x1F466, 0x1F487)),
                new IosEmojiCategory(ranges(
                        0x1F400, 0x1F43E,
                        0x1F330, 0x1F335,
                        0x1F337, 0x1F344,
                        0x1F300, 0x1F320)),
                new IosEmojiCategory(ranges(
                        0x1F345, 0x1F37C,
                        0x1F37E, 0x1F37F,
                        0x1F950, 0x1F95E)),
                new IosEmojiCategory(ranges(
                        0x1F380, 0x1F393,
                        0x1F3A0, 0x1F3C4,
                        0x1F3C6, 0x1F3CA,
                        0x1F3CF, 0x1F3D3)),
                new IosEmojiCategory(ranges(
                        0x1F680, 0x1F6C5,
                        0x1F3E0, 0x1F3F0)),
                new IosEmojiCategory(ranges(
                        0x1F4A0, 0x1F4FC,
                        0x1F500, 0x1F53D)),
                new IosEmojiCategory(ranges(
                        0x2648, 0x2653,
                        0x1F191, 0x1F19A,
                        0x1F550, 0x1F567,
                        0x2705, 0x2705,
                        0x274C, 0x274C,
                        0x274E, 0x274E,
                        0x2753, 0x2755,
                        0x2757, 0x2757,
                        0x2795, 0x2797,
                        0x27B0, 0x27B0,
                        0x27BF, 0x27BF,
                        0x2B50, 0x2B50,
                        0x2B55, 0x2B55)),
                new IosEmojiCategory(flags())
        };
    }

    @Override
    @NonNull
    public EmojiCategory[] getCategories() {
        return categories;
    }

    /**
     * One emoji per code point of each inclusive range, given as first, last pairs.
     */
    private static Emoji[] ranges(final int... bounds) {
        final List<Emoji> result = new ArrayList<>();
        // Steps over first, last pairs. The i + 1 check makes a trailing unpaired value count for
        // nothing.
        for (int i = 0; i + 1 < bounds.length; i += 2) {
            // Inclusive at both ends: the pair 0x2705, 0x2705 gives exactly one emoji. A pair
            // whose last is below its first gives none.
            for (int codePoint = bounds[i]; codePoint <= bounds[i + 1]; codePoint++) {
                result.add(new Emoji(codePoint));
            }
        }
        return result.toArray(new Emoji[0]);
    }

    /**
     * A flag is the pair of regional indicator symbols for the two letters of its country code.
     */
    private static Emoji[] flags() {
        final Emoji[] result = new Emoji[FLAG_COUNTRIES.length];
        for (int i = 0; i < FLAG_COUNTRIES.length; i++) {
            final String code = FLAG_COUNTRIES[i];
            // Each letter is offset from 'A' into the regional indicator block. For "US", 'U' -
            // 'A' = 20 gives 0x1F1FA and 'S' - 'A' = 18 gives 0x1F1F8. This mapping assumes
            // uppercase letters.
            result[i] = new Emoji(0x1F1E6 + code.charAt(0) - 'A', 0x1F1E6 + code.charAt(1) - 'A');
        }
        return result;
    }

    /**
     * Wraps a fixed array and returns it directly; none of these is the recent category.
     */
    private static final class IosEmojiCategory implements EmojiCategory {
        private final Emoji[] emojis;

        IosEmojiCategory(final Emoji[] emojis) {
            this.emojis = emojis;
        }

        @Override
        @NonNull
        public Emoji[] getEmojis() {
            return emojis;
        }

        @Override
        public boolean isRecent() {
            return false;
        }
    }
}
