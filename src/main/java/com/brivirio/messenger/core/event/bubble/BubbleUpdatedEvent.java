/*
 * An event whose payload is a Bubble, or which is built from an exception instead; the class adds
 * no fields and only forwards to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.core.event.BaseEvent;

public class BubbleUpdatedEvent extends BaseEvent<Bubble> {
    public BubbleUpdatedEvent(Bubble occurrence) {
        super(occurrence);
    }

    public BubbleUpdatedEvent(Exception ex) {
        super(ex);
    }
}
