/*
 * Wraps an updated Call as a BaseEvent payload; unlike most sibling events, it has no Exception
 * constructor.
 */
package com.brivirio.messenger.core.event.call;

import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.core.event.BaseEvent;

public class CallUpdatedEvent extends BaseEvent<Call> {
    public CallUpdatedEvent(Call call) {
        super(call);
    }
}
