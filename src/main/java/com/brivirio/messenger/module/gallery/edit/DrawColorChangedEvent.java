/*
 * Event whose only content is the data object passed to BaseEvent's constructor.
 */
package com.brivirio.messenger.module.gallery.edit;

import com.brivirio.messenger.core.event.BaseEvent;

public class DrawColorChangedEvent extends BaseEvent {

    public DrawColorChangedEvent(Object data) {
        super(data);
    }

}
