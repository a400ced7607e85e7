/*
 * Event whose BaseEvent payload is a chat id, boxed as Long.
 */
package com.brivirio.messenger.common.server.facade.impl.poll;

import com.brivirio.messenger.core.event.BaseEvent;

public class PollByBubbleUpdatedEvent extends BaseEvent<Long> {
    public PollByBubbleUpdatedEvent(Long chatId) {
        super(chatId);
    }
}
