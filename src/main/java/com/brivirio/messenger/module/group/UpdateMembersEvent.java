/*
 * Event carrying a group bubble whose member list should be refreshed.
 */
package com.brivirio.messenger.module.group;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.core.event.BaseEvent;

class UpdateMembersEvent extends BaseEvent<Bubble> {

    public UpdateMembersEvent(Bubble data) {
        super(data);
    }
}
