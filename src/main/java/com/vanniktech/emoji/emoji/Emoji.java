/*
 * Value type wrapping an emoji's text. Equality, hashing and toString all use that text alone, so
 * two instances built from the same code points are interchangeable in lists and sets. getDrawable
 * makes a fresh EmojiDrawable each call.
 */
package com.vanniktech.emoji.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * One emoji, identified by its unicode text. Two emojis are equal when their text is.
 */
public class Emoji implements Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    @NonNull
    private final String unicode;

    public Emoji(@NonNull final String unicode) {
        this.unicode = unicode;
    }

    /**
     * An emoji made of the given code points, for example {0x1F600} or a pair of regional
     * indicators for a flag.
     */
    public Emoji(@NonNull final int... codePoints) {
        // Builds the text from every code point. {0x1F1FA, 0x1F1F8} gives two code points stored
        // as four chars. new String throws IllegalArgumentException for a value that is not a
        // valid code point.
        this(new String(codePoints, 0, codePoints.length));
    }

    @NonNull
    public String getUnicode() {
        return unicode;
    }

    /**
     * A new drawable that draws this emoji's text with the system's emoji font.
     */
    @NonNull
    public Drawable getDrawable(@NonNull final Context context) {
        // Passes the screen density so the drawable's intrinsic size is in pixels for this
        // display.
        return new EmojiDrawable(unicode, context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance never equals an Emoji even with
        // the same text.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return unicode.equals(((Emoji) o).unicode);
    }

    @Override
    public int hashCode() {
        // Uses the same text as equals, as the equals and hashCode contract requires.
        return unicode.hashCode();
    }

    @Override
    public String toString() {
        return unicode;
    }
}
