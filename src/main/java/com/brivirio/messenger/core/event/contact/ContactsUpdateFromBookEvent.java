/*
 * Raw BaseEvent that passes a null payload as a bare signal, or carries an Exception in its place.
 */
package com.brivirio.messenger.core.event.contact;

import com.brivirio.messenger.core.event.BaseEvent;

public class ContactsUpdateFromBookEvent extends BaseEvent {
    public ContactsUpdateFromBookEvent() {
        super(null);
    }

    public ContactsUpdateFromBookEvent(Exception e) {
        super(e);
    }
}
