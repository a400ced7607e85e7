/*
 * Callback that receives the sticker to be shown in a preview.
 */
package com.vanniktech.emoji.listeners;

import com.brivirio.messenger.common.db.Sticker;

public interface OnEmojiconPreview {

    void onEmojiconPreview(Sticker sticker);

}
