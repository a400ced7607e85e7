/*
 * An event whose only content is a Message payload, passed straight to the BaseEvent constructor.
 */
package com.brivirio.messenger.core.event;

import com.brivirio.messenger.common.db.Message;

public class MessagePlayedEvent extends BaseEvent<Message> {
    public MessagePlayedEvent(Message occurrence) {
        super(occurrence);
    }
}
