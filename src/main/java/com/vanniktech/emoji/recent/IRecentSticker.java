/*
 * Contract for keeping recently used stickers: read them back, record one more use, and save the
 * state.
 */
package com.vanniktech.emoji.recent;

import androidx.annotation.NonNull;

import com.brivirio.messenger.common.db.Sticker;

import java.util.List;

public interface IRecentSticker {

  @NonNull List<Sticker> getRecentEmojis();

  void addSticker(@NonNull Sticker sticker);

  void persist();
}
