/*
 * An event whose payload is a Message, or which is built from an exception instead; the class adds
 * no state and only forwards each constructor argument to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class MessageAttachmentOpenedByOtherUser extends BaseEvent<Message> {
    public MessageAttachmentOpenedByOtherUser(Message occurrence) {
        super(occurrence);
    }

    public MessageAttachmentOpenedByOtherUser(Exception ex) {
        super(ex);
    }
}
