/*
 * Immutable value that ties a sticker to the start and end offsets it spans; two ranges are equal
 * only when both offsets and the sticker are equal.
 */
package com.vanniktech.emoji.emoji;

import androidx.annotation.NonNull;

import com.brivirio.messenger.common.db.Sticker;

public class StickerRange {
    public final int start;
    public final int end;
    /**
     * equals and hashCode call methods on this field directly, so it must be set to a non-null
     * sticker.
     */
    @NonNull
    public final Sticker emoji;

    public StickerRange(final int start, final int end, @NonNull final Sticker emoji) {
        this.start = start;
        this.end = end;
        this.emoji = emoji;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // The exact class comparison, rather than instanceof, keeps equals symmetric if a subclass
        // is ever added, since this class is not final.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final StickerRange stickerRange = (StickerRange) obj;

        return this.start == stickerRange.start
                && this.end == stickerRange.end
                && this.emoji.equals(stickerRange.emoji);
    }

    @Override
    public int hashCode() {
        int result = this.start;
        result = 31 * result + this.end;
        result = 31 * result + this.emoji.hashCode();
        return result;
    }
}
