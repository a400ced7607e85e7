/*
 * An event with no payload, built either bare, passing null to BaseEvent, or from an exception.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.core.event.BaseEvent;

public class DecideBubbleEvent extends BaseEvent {
    public DecideBubbleEvent() {
        super(null);
    }

    public DecideBubbleEvent(Exception ex) {
        super(ex);
    }
}
