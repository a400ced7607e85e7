/*
 * Callback for the media info adapter's row clicks: one attachment with its thumbnail views, or a
 * request for all attachments of a type.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;

import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;

import java.util.List;

public interface OnMediaAttachmentClickListener {
    /**
     * uncastedList is null when an audio or document row is clicked.
     */
    void onMediaAttachmentClick(AttachmentMessageWrapper attachment, List<View> uncastedList);
    void onAllAttachmentClick(AttachmentType attachmentType);
}
