/*
 * An event with no payload, built either bare or from an exception that is handed to BaseEvent.
 */
package com.brivirio.messenger.core.event;

public class ConnectEvent extends BaseEvent {
    public ConnectEvent() {
        super(null);
    }

    public ConnectEvent(Exception ex) {
        super(ex);
    }
}
