/*
 * An event whose payload is a Bubble rather than a Message, with no constructor taking an
 * exception.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageRepliedEvent extends BaseEvent<Bubble> {
    public MessageRepliedEvent(Bubble occurrence) {
        super(occurrence);
    }
}
