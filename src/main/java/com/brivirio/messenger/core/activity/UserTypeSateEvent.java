/*
 * An event that carries either a UserTypeData payload or an Exception, handing it to BaseEvent
 * through the matching constructor.
 */
package com.brivirio.messenger.core.activity;

import com.brivirio.messenger.core.event.BaseEvent;

public class UserTypeSateEvent extends BaseEvent<UserTypeData>{
    public UserTypeSateEvent(UserTypeData data) {
        super(data);
    }

    public UserTypeSateEvent(Exception error) {
        super(error);
    }
}
