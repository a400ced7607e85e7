/*
 * Immutable value that pairs an emoji with the start and end positions it covers; two ranges are
 * equal only when both positions and the emoji are equal.
 */
package com.vanniktech.emoji.emoji;

import androidx.annotation.NonNull;

public final class EmojiRange {
  public final int start;
  public final int end;
  @NonNull public final Emoji emoji;

  public EmojiRange(final int start, final int end, @NonNull final Emoji emoji) {
    this.start = start;
    this.end = end;
    this.emoji = emoji;
  }

  @Override public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final EmojiRange emojiRange = (EmojiRange) obj;

    return this.start == emojiRange.start
        && this.end == emojiRange.end
        && this.emoji.equals(emojiRange.emoji);
  }

  /**
   * Folds start, end and the emoji's hash together by multiplying by 31, so ranges that are equal
   * also hash alike; for example, start 0 and end 2 give 31*2 + emoji hash = 62 + emoji hash.
   */
  @Override public int hashCode() {
    int result = this.start;
    result = 31 * result + this.end;
    result = 31 * result + this.emoji.hashCode();
    return result;
  }
}
