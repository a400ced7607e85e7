/*
 * Adapts a stored sticker pack to the StickerCategory contract. Its stickers come from the pack
 * and are put in order by the application's sticker manager, and its icon comes from the pack's
 * icon link. It never reports itself as the recent category.
 */
package com.vanniktech.emoji.emoji;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.db.StickerPack;

import java.util.List;

public class DbStickerCategory implements StickerCategory {

    private StickerPack mStickerPack;

    public DbStickerCategory(StickerPack stickerPack) {
        mStickerPack = stickerPack;
    }

    @Override
    public List<Sticker> getStickers() {
        // The sticker manager sorts the list again on each call, so the order follows the
        // manager's priorities at the time of the call.
        return BriviRioApplication.getInstance().getCoreService().getStickerManager().sortByPriority(mStickerPack.getStickerList());
    }

    @Override
    public String getIconUrl() {
        return mStickerPack.getIconLink();
    }

    @Override
    public boolean isRecent() {
        return false;
    }

    @Override
    public void resetStickers() {
        mStickerPack.resetStickerList();
    }

    @Override
    public StickerPack getStickerPack() {
        return mStickerPack;
    }
}
