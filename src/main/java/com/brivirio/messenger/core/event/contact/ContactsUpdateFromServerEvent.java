/*
 * Raw BaseEvent that passes a null payload as a bare signal, or carries an Exception in its place
 * instead.
 */
package com.brivirio.messenger.core.event.contact;

import com.brivirio.messenger.core.event.BaseEvent;

public class ContactsUpdateFromServerEvent extends BaseEvent {
    public ContactsUpdateFromServerEvent() {
        super(null);
    }

    public ContactsUpdateFromServerEvent(Exception e) {
        super(e);
    }
}
