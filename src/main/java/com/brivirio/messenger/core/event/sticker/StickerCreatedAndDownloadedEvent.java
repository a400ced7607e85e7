/*
 * Carries a boxed Long as BaseEvent payload; it has no Exception constructor.
 */
package com.brivirio.messenger.core.event.sticker;

import com.brivirio.messenger.core.event.BaseEvent;

public class StickerCreatedAndDownloadedEvent extends BaseEvent<Long> {
    public StickerCreatedAndDownloadedEvent(Long data) {
        super(data);
    }
}
