/*
 * Event whose BaseEvent payload is a database Poll object.
 */
package com.brivirio.messenger.common.server.facade.impl.poll;

import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.core.event.BaseEvent;

public class PollUpdatedEvent extends BaseEvent<Poll> {
    public PollUpdatedEvent(Poll object) {
        super(object);
    }
}
