/*
 * Describes a generic file attachment with an optional thumbnail reference and a scanned flag;
 * toString shows only the URL.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;

public class AttachmentFile extends AttachmentPreviewed {

    private boolean scanned;

    public AttachmentFile() {
    }

    public AttachmentFile(String jidFrom, String remoteRef, long fileSize, String thumbRemoteRef, boolean scanned) {
        // A file carries no pixel size, so -1 fills both the original width and the original
        // height in AttachmentPreviewed.
        super(jidFrom, remoteRef, fileSize, thumbRemoteRef, -1, -1);
        this.scanned = scanned;
    }


    public boolean isScanned() {
        return scanned;
    }

    public void setScanned(boolean scanned) {
        this.scanned = scanned;
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.FILE;
    }

    @Override
    public String toString() {
        return "AttachmentFile{" +
                "url='" + getUrl() + '\'' +
                '}';
    }
}
