/*
 * An event whose payload is a Long id rather than a Bubble object, or an exception.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.core.event.BaseEvent;

public class BubbleDeletedEvent extends BaseEvent<Long> {
    public BubbleDeletedEvent(Long bubbleId) {
        super(bubbleId);
    }

    public BubbleDeletedEvent(Exception ex) {
        super(ex);
    }
}
