/*
 * An event whose payload is a Message, or which is built from an exception instead; both
 * constructors only forward their argument to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageAttachmentLoadingCancel extends BaseEvent<Message> {
    public MessageAttachmentLoadingCancel(Message occurrence) {
        super(occurrence);
    }

    public MessageAttachmentLoadingCancel(Exception ex) {
        super(ex);
    }
}
