/*
 * Event that pairs a media item with an enabled flag fixed at construction. The item goes to
 * BaseEvent's constructor.
 */
package com.brivirio.messenger.module.gallery.edit.event;

import com.brivirio.messenger.core.event.BaseEvent;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;

public class DrawStatusEvent extends BaseEvent<FullMediaItem> {
    private boolean enabled;

    public DrawStatusEvent(FullMediaItem data, boolean enabled) {
        super(data);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
