/*
 * Event that pairs a media item with a text string set once at construction. The item goes to
 * BaseEvent's constructor.
 */
package com.brivirio.messenger.module.gallery.edit.event;

import com.brivirio.messenger.core.event.BaseEvent;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;

public class DrawTextEvent extends BaseEvent<FullMediaItem> {
    private String text;

    public DrawTextEvent(FullMediaItem data, String text) {
        super(data);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
