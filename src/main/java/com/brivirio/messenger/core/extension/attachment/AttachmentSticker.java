/*
 * Sticker attachment that adds nothing to AttachmentBase beyond reporting the STICKER type.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;

public class AttachmentSticker extends AttachmentBase {

    public AttachmentSticker() {
    }

    public AttachmentSticker(String jidFrom) {
        super(jidFrom);
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.STICKER;
    }
}
