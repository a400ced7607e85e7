/*
 * Payload-free event that `ClampMenuHelper.updateVoteView` posts on the core event bus.
 */
package com.brivirio.messenger.module.chat.clamp;

import com.brivirio.messenger.core.event.BaseEvent;

public class UpdateClampVoteViewEvent extends BaseEvent<Void> {
    public UpdateClampVoteViewEvent(Void data) {
        super(data);
    }
}
