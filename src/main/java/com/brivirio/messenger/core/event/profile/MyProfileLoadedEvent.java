/*
 * Raw BaseEvent that passes a null payload as a bare signal, or an Exception instead.
 */
package com.brivirio.messenger.core.event.profile;

import com.brivirio.messenger.core.event.BaseEvent;

public class MyProfileLoadedEvent extends BaseEvent {
    public MyProfileLoadedEvent() {
        super(null);
    }

    public MyProfileLoadedEvent(Exception e) {
        super(e);
    }
}
