/*
 * An event whose payload is a Message, or which is built from an exception instead; both
 * constructors only forward their argument to BaseEvent and the class keeps no state of its own.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageAttachmentDownloadFailed extends BaseEvent<Message> {
    public MessageAttachmentDownloadFailed(Message occurrence) {
        super(occurrence);
    }

    public MessageAttachmentDownloadFailed(Exception ex) {
        super(ex);
    }
}
