/*
 * An event whose payload is a Message, or which is built from an exception instead; each
 * constructor only forwards its argument to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageCreatedEvent extends BaseEvent<Message> {
    public MessageCreatedEvent(Message occurrence) {
        super(occurrence);
    }

    public MessageCreatedEvent(Exception ex) {
        super(ex);
    }
}
