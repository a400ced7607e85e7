/*
 * An event whose payload is a Message, or which is built from an exception instead; both
 * constructors only forward to BaseEvent without storing anything.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageDisplayedEvent extends BaseEvent<Message> {
    public MessageDisplayedEvent(Message occurrence) {
        super(occurrence);
    }

    public MessageDisplayedEvent(Exception ex) {
        super(ex);
    }
}
