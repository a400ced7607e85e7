/*
 * Serializable pair of a sticker pack id and a name.
 */
package com.brivirio.messenger.core.extension.attachment;

import java.io.Serializable;

public class SystemAttachmentStickerInternal implements Serializable {
    private long packId;
    private String name;

    public SystemAttachmentStickerInternal(long packId, String name) {
        this.packId = packId;
        this.name = name;
    }

    public long getPackId() {
        return packId;
    }

    /**
     * Both setters return this so calls chain; for example, new SystemAttachmentStickerInternal(1,
     * "a").setPackId(2).setName("b") leaves pack 2 named "b".
     */
    public SystemAttachmentStickerInternal setPackId(long packId) {
        this.packId = packId;
        return this;
    }

    public String getName() {
        return name;
    }

    public SystemAttachmentStickerInternal setName(String name) {
        this.name = name;
        return this;
    }
}
