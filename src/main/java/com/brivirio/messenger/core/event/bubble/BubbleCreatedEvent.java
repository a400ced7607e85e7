/*
 * An event whose payload is a Bubble, or which is built from an exception instead; neither
 * constructor adds any state beyond what it passes to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.core.event.BaseEvent;

public class BubbleCreatedEvent extends BaseEvent<Bubble> {
    public BubbleCreatedEvent(Bubble occurrence) {
        super(occurrence);
    }

    public BubbleCreatedEvent(Exception ex) {
        super(ex);
    }

}
