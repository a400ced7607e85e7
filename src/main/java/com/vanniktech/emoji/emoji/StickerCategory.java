/*
 * Common view of a sticker tab, whether it is backed by a stored pack or stands for recent
 * stickers, so callers can handle both the same way.
 */
package com.vanniktech.emoji.emoji;

import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.db.StickerPack;

import java.util.List;

public interface StickerCategory {

    List<Sticker> getStickers();

    String getIconUrl();

    boolean isRecent();

    void resetStickers();

    StickerPack getStickerPack();

}
