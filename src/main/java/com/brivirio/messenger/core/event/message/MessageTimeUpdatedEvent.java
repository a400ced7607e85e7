/*
 * Raw BaseEvent that passes a null payload as a bare signal, or carries an Exception instead.
 */
package com.brivirio.messenger.core.event.message;

import com.brivirio.messenger.core.event.BaseEvent;

public class MessageTimeUpdatedEvent extends BaseEvent {
    public MessageTimeUpdatedEvent() {
        super(null);
    }

    public MessageTimeUpdatedEvent(Exception e) {
        super(e);
    }
}
