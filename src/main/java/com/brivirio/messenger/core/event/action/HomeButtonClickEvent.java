/*
 * An event with no payload, built either bare or from an exception; the no-argument constructor
 * passes null to BaseEvent.
 */
package com.brivirio.messenger.core.event.action;

import com.brivirio.messenger.core.event.BaseEvent;

public class HomeButtonClickEvent extends BaseEvent {
    public HomeButtonClickEvent() {
        super(null);
    }

    public HomeButtonClickEvent(Exception ex) {
        super(ex);
    }
}
