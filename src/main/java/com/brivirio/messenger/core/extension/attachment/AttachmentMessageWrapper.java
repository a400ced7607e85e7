/*
 * Pairs a stored db Message with one attachment of any AttachmentBase subtype, for example
 * AttachmentMessageWrapper<AttachmentImage>, so both travel together. Serializing the wrapper
 * succeeds only if both referenced objects are serializable too.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.Message;

import java.io.Serializable;

public class AttachmentMessageWrapper<T extends AttachmentBase> implements Serializable {

    private Message message;
    private T attachment;

    public AttachmentMessageWrapper(Message message, T attachment) {
        this.message = message;
        this.attachment = attachment;
    }

    public Message getMessage() {
        return message;
    }

    public T getAttachment() {
        return attachment;
    }
}
