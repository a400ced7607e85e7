/*
 * Raw BaseEvent that passes a null payload as a bare signal, or carries an Exception instead.
 */
package com.brivirio.messenger.core.event.screen;

import com.brivirio.messenger.core.event.BaseEvent;

public class UpdateHomeFragmentEvent extends BaseEvent {

    public UpdateHomeFragmentEvent() {
        super(null);
    }

    public UpdateHomeFragmentEvent(Exception e) {
        super(e);
    }
}
