/*
 * Event whose only payload is an arbitrary object passed to BaseEvent.
 */
package com.brivirio.messenger.module.gallery.edit.event;

import com.brivirio.messenger.core.event.BaseEvent;

public class RedrawEvent extends BaseEvent<Object> {
    public RedrawEvent(Object data) {
        super(data);
    }
}
