/*
 * Video attachment that adds a length value and a continuous flag to the references, size and
 * dimensions kept by AttachmentPreviewed.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;

public class AttachmentVideo extends AttachmentPreviewed {

    private int length;

    private boolean continuous;

    /**
     * Unlike the other constructors here that take a jid, this one takes the remote reference
     * first and jidFrom fourth; the super call puts them back in the order AttachmentPreviewed
     * expects.
     */
    public AttachmentVideo(String remoteRef, String thumbRemoteRef, int length, String jidFrom,
            long fileSize, int originalWidth, int originalHeight, boolean continuous) {
        super(jidFrom, remoteRef, fileSize, thumbRemoteRef, originalWidth, originalHeight);
        this.length = length;
        this.continuous = continuous;
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.VIDEO;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }
}
