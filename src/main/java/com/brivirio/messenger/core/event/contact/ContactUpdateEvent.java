/*
 * Reports a Contact as BaseEvent payload, or an Exception in its place, using BaseEvent's Contact
 * and Exception constructors.
 */
package com.brivirio.messenger.core.event.contact;

import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.core.event.BaseEvent;

public class ContactUpdateEvent extends BaseEvent<Contact> {
    public ContactUpdateEvent(Contact contact) {
        super(contact);
    }

    public ContactUpdateEvent(Exception e) {
        super(e);
    }
}
