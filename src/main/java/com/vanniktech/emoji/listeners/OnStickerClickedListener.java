/*
 * Callback that is told which sticker the user picked.
 */
package com.vanniktech.emoji.listeners;

import com.brivirio.messenger.common.db.Sticker;

public interface OnStickerClickedListener {

    void onStickerClicked(Sticker sticker);

}
