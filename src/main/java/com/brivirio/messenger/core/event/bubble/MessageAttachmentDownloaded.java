/*
 * An event whose payload is a Message, or which is built from an exception instead; the class
 * keeps no state of its own and only forwards to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageAttachmentDownloaded extends BaseEvent<Message> {
    public MessageAttachmentDownloaded(Message occurrence) {
        super(occurrence);
    }

    public MessageAttachmentDownloaded(Exception ex) {
        super(ex);
    }
}
