/*
 * Sticker attachment that identifies a sticker by its server id and its pack's server id; getType
 * reports STICKERV2.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Sticker;

public class AttachmentStickerV2 extends AttachmentBase {

    private long stickerPackId;
    private long stickerId;

    /**
     * The pack id is read through sticker.getStickerPack(), so a sticker without a pack throws
     * NullPointerException; no sender jid is passed, because AttachmentBase's no-argument
     * constructor runs implicitly.
     */
    public AttachmentStickerV2(Sticker sticker) {
        this.stickerId = sticker.getServerId();
        this.stickerPackId = sticker.getStickerPack().getServerId();
    }

    public long getStickerPackId() {
        return stickerPackId;
    }

    public void setStickerPackId(long stickerPackId) {
        this.stickerPackId = stickerPackId;
    }

    public long getStickerId() {
        return stickerId;
    }

    public void setStickerId(long stickerId) {
        this.stickerId = stickerId;
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.STICKERV2;
    }
}
