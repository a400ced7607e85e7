/*
 * An event whose payload is a Message, or which is built from an exception instead; both
 * constructors only forward their argument to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageRemovedEvent extends BaseEvent<Message> {
    public MessageRemovedEvent(Message occurrence) {
        super(occurrence);
    }

    public MessageRemovedEvent(Exception ex) {
        super(ex);
    }
}
