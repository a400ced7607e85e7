/*
 * Carries a StickerPack as BaseEvent payload, or an Exception in its place; both constructors
 * delegate straight to BaseEvent.
 */
package com.brivirio.messenger.core.event.sticker;

import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.core.event.BaseEvent;

public class StickerPackCreatedEvent extends BaseEvent<StickerPack> {
    public StickerPackCreatedEvent(StickerPack data) {
        super(data);
    }

    public StickerPackCreatedEvent(Exception e) {
        super(e);
    }
}
