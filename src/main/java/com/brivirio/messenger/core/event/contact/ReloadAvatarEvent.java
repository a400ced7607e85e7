/*
 * Carries a Contact as BaseEvent payload, or an Exception in its place; both constructors just
 * delegate upward.
 */
package com.brivirio.messenger.core.event.contact;

import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.core.event.BaseEvent;

public class ReloadAvatarEvent extends BaseEvent<Contact> {
    public ReloadAvatarEvent(Contact contact) {
        super(contact);
    }

    public ReloadAvatarEvent(Exception e) {
        super(e);
    }
}
