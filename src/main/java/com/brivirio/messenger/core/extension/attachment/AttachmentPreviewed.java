/*
 * Base for attachments that have a downloadable file plus a thumbnail. It keeps the thumbnail URL
 * and the original width and height, while the URL and size go to AttachmentBaseUrl.
 * AttachmentImage, AttachmentVideo and AttachmentFile extend it. AttachmentFile passes -1 for both
 * dimensions, so a negative value here means no size was given.
 */
package com.brivirio.messenger.core.extension.attachment;

public abstract class AttachmentPreviewed extends AttachmentBaseUrl {

    private String thumbnailUrl;
    private int originalWidth;
    private int originalHeight;


    public AttachmentPreviewed() {
    }

    public AttachmentPreviewed(String jidFrom, String remoteRef, long fileSize, String thumbnailUrl, int originalWidth,
            int originalHeight) {
        super(jidFrom, remoteRef, fileSize);
        this.thumbnailUrl = thumbnailUrl;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
    }


    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }
}
