/*
 * System-message attachment. getType always reports SYSTEM, while the separate
 * SystemAttachmentType field says which system event it is. The initiator, the target jids and a
 * free-form payload are set through setters.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;

public class AttachmentSystem extends AttachmentBase {

    private SystemAttachmentType type;

    /* Jid of group/topic participant who initiates system message */
    private String jidInitiator;

    /* Jids of participants targeted in system message */
    private String[] jidActors;

    /* Attachment for generic system messages */
    private String payload;

    public SystemAttachmentType getSystemAttachmentType() {
        return type;
    }

    public void setSystemAttachmentType(SystemAttachmentType type) {
        this.type = type;
    }

    public String getJidInitiator() {
        return jidInitiator;
    }

    public void setJidInitiator(String jidInitiator) {
        this.jidInitiator = jidInitiator;
    }

    public String[] getJidActors() {
        return jidActors;
    }

    /**
     * The array is kept and returned by reference, so changes a caller makes after setting or
     * getting it show up here.
     */
    public void setJidActors(String[] jidActors) {
        this.jidActors = jidActors;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.SYSTEM;
    }
}
