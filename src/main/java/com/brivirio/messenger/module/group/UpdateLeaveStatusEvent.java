/*
 * Event carrying a group bubble whose leave status should be updated.
 */
package com.brivirio.messenger.module.group;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.core.event.BaseEvent;

class UpdateLeaveStatusEvent extends BaseEvent<Bubble> {

    public UpdateLeaveStatusEvent(Bubble data) {
        super(data);
    }
}
