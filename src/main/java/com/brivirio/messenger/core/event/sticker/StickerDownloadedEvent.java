/*
 * Carries a Sticker as BaseEvent payload, or an Exception in its place; both constructors delegate
 * straight to BaseEvent.
 */
package com.brivirio.messenger.core.event.sticker;

import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.core.event.BaseEvent;

public class StickerDownloadedEvent extends BaseEvent<Sticker> {
    public StickerDownloadedEvent(Sticker data) {
        super(data);
    }

    public StickerDownloadedEvent(Exception e) {
        super(e);
    }
}
