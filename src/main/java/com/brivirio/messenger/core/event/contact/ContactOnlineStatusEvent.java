/*
 * Carries a Contact as a BaseEvent payload, or an Exception in its place, through BaseEvent's
 * Contact and Exception constructors.
 */
package com.brivirio.messenger.core.event.contact;

import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.core.event.BaseEvent;

public class ContactOnlineStatusEvent extends BaseEvent<Contact> {
    public ContactOnlineStatusEvent(Contact contact) {
        super(contact);
    }

    public ContactOnlineStatusEvent(Exception e) {
        super(e);
    }
}
