/*
 * Receives sticker pack list events: a tapped row, and each full bind of a row.
 */
package com.brivirio.messenger.module.stickershop.pack;

import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;

public interface ApiStickerPackListener {

    void onStickerPackClick(ApiStickerPack stickerPack);

    void onStickerPackDisplayed(ApiStickerPack stickerPack);
}
