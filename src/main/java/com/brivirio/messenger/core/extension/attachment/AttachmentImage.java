/*
 * Describes an image attachment, passing its references, size and pixel dimensions to
 * AttachmentPreviewed and adding whether the image is static or animated.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;

public class AttachmentImage extends AttachmentPreviewed {

    /**
     * The six-argument constructor leaves this STATIC; only the seven-argument one sets it.
     */
    private ImageType imageType = ImageType.STATIC;

    public AttachmentImage(String jidFrom, String remoteRef, String previewRemoteRef, long fileSize,
            int originalWidth, int originalHeight) {
        // The preview reference comes before the file size in this signature but after it in the
        // super call.
        super(jidFrom, remoteRef, fileSize, previewRemoteRef, originalWidth, originalHeight);
    }

    public AttachmentImage(String jidFrom, String remoteRef, String previewRemoteRef, long fileSize,
            int originalWidth, int originalHeight, ImageType imageType) {
        super(jidFrom, remoteRef, fileSize, previewRemoteRef, originalWidth, originalHeight);
        this.imageType = imageType;
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.IMAGE;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public enum ImageType {
        STATIC, ANIMATED
    }
}
