/*
 * Grid of recently used emojis whose adapter is filled from a RecentEmoji store. init must be
 * called before invalidateEmojis, because init sets both the store and the adapter that the
 * refresh relies on. init returns the view itself, so calls can be chained.
 */
package com.vanniktech.emoji.recent;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vanniktech.emoji.EmojiArrayAdapter;
import com.vanniktech.emoji.OnEmojiLongClickedListener;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiClickedListener;
import com.vanniktech.emoji.ui.EmojiGridView;

import java.util.Collection;

public final class RecentEmojiGridView extends EmojiGridView {
  private RecentEmoji recentEmojis;

  public RecentEmojiGridView(@NonNull final Context context) {
    super(context);
  }

  public RecentEmojiGridView init(@Nullable final OnEmojiClickedListener onEmojiClickedListener, @Nullable final OnEmojiLongClickedListener onEmojiLongClickedListener, @NonNull final RecentEmoji recentEmoji) {
    this.recentEmojis = recentEmoji;
    final Collection<Emoji> emojis = this.recentEmojis.getRecentEmojis();

    // The collection is copied into an array of exactly its size before it is given to the
    // adapter.
    this.emojiArrayAdapter = new EmojiArrayAdapter(getContext(), emojis.toArray(new Emoji[emojis.size()]), onEmojiClickedListener, onEmojiLongClickedListener, null);
    this.setAdapter(this.emojiArrayAdapter);

    return this;
  }

  @Override public void invalidateEmojis() {
    // Reads the store again on each refresh, so emojis recorded since init appear in the grid.
    this.emojiArrayAdapter.updateEmojis(this.recentEmojis.getRecentEmojis());
  }
}
