/*
 * An event whose payload is a Message, or which is built from an exception instead; both
 * constructors only forward their argument to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageDeliveredEvent extends BaseEvent<Message> {
    public MessageDeliveredEvent(Message occurrence) {
        super(occurrence);
    }

    public MessageDeliveredEvent(Exception ex) {
        super(ex);
    }
}
