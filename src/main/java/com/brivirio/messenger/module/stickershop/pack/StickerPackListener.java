/*
 * Callback receiving a stored StickerPack when it is checked.
 */
package com.brivirio.messenger.module.stickershop.pack;

import com.brivirio.messenger.common.db.StickerPack;

public interface StickerPackListener {

    void onStickerPackChecked(StickerPack stickerPack);

}
