/*
 * A Message event with only a payload constructor, so there is no way to build it from an
 * exception.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessagePreviewFoundEvent extends BaseEvent<Message> {
    public MessagePreviewFoundEvent(Message occurrence) {
        super(occurrence);
    }
}
