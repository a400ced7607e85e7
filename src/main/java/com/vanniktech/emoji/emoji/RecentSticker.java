/*
 * Placeholder category that stands for the recent-stickers tab: it reports isRecent as true and
 * has no icon or pack, and each call for stickers returns a new empty list.
 */
package com.vanniktech.emoji.emoji;

import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.db.StickerPack;

import java.util.ArrayList;
import java.util.List;

public class RecentSticker implements StickerCategory {

    @Override
    public List<Sticker> getStickers() {
        return new ArrayList<>();
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public boolean isRecent() {
        return true;
    }

    /**
     * There is nothing to reset, since this class holds no sticker list.
     */
    @Override
    public void resetStickers() {
    }

    @Override
    public StickerPack getStickerPack() {
        return null;
    }
}
