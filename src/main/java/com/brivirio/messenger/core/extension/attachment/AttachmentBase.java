/*
 * A serializable base that stores one name string and leaves the attachment type to each subclass
 * through getType. The no-argument constructor leaves the name null; the other stores whatever it
 * is given, without checks.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;

import java.io.Serializable;

/**
 * Root of the message attachments, which are stored as JSON in the message payload (see
 * MessageBuilder.withAttachment). The first constructor argument is kept as the name: the file
 * name for files and media, the sticker id for stickers, the sender for the others.
 */
public abstract class AttachmentBase implements Serializable {

    private String name;

    /**
     * Leaves the name null; subclasses whose own no-argument constructors don't pass a name keep
     * it null.
     */
    public AttachmentBase() {
    }

    public AttachmentBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The message attachment type this attachment is stored under.
     */
    public abstract AttachmentType getType();
}
