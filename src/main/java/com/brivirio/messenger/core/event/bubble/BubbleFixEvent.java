/*
 * An event whose payload is a Bubble, or which is built from an exception instead; both
 * constructors do nothing beyond forwarding to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.core.event.BaseEvent;

public class BubbleFixEvent extends BaseEvent<Bubble> {
    public BubbleFixEvent(Bubble occurrence) {
        super(occurrence);
    }

    public BubbleFixEvent(Exception ex) {
        super(ex);
    }
}
