/*
 * A Message event with only a payload constructor, so unlike most of its siblings it cannot be
 * built from an exception.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageDeletedEvent extends BaseEvent<Message> {
    public MessageDeletedEvent(Message occurrence) {
        super(occurrence);
    }
}
