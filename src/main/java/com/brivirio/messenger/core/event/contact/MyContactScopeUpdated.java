/*
 * Carries a ContactScope value as a BaseEvent payload, or an Exception in its place; both go
 * straight to the superclass.
 */
package com.brivirio.messenger.core.event.contact;

import com.brivirio.messenger.common.local.ContactScope;
import com.brivirio.messenger.core.event.BaseEvent;

public class MyContactScopeUpdated extends BaseEvent<ContactScope> {
    public MyContactScopeUpdated(ContactScope scope) {
        super(scope);
    }

    public MyContactScopeUpdated(Exception e) {
        super(e);
    }
}
