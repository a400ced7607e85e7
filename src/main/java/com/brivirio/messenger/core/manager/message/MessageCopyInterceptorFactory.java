/*
 * Builds interceptors that copy an audio, video, image or file attachment into the app's folder.
 * Each returns the message rebuilt to point at the copy, in UPLOADING status. Other types make
 * build return null.
 */
package com.brivirio.messenger.core.manager.message;

import android.content.Context;
import android.net.Uri;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.core.builder.MessageBuilder;
import com.brivirio.messenger.core.extension.attachment.AttachmentAudio;
import com.brivirio.messenger.core.extension.attachment.AttachmentFile;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.MessageUtils;

import org.slf4j.Logger;

public class MessageCopyInterceptorFactory implements MessageInterceptorFactory {
    private final Logger logger;
    private Context mContext;

    public MessageCopyInterceptorFactory(Context context) {
        this.mContext = context;
        logger = LoggerProvider.getLogger(getClass());
    }

    @Override
    public MessageInterceptor build(AttachmentType type) {
        switch (type) {
            case AUDIO:
                return new MessageInterceptor() {
                    @Override
                    public Message proceed(Message message) {
                        // The attachment must match the type given to build, or the cast throws.
                        AttachmentAudio attachmentAudio = (AttachmentAudio) MessageUtils.extractAttachment(message);

                        Uri copiedUri = FileUtils.copyFileBriviRioFolder(mContext, message);
                        return new MessageBuilder()
                                .workWith(message)
                                .withAudioAttachment(copiedUri.toString(),
                                        attachmentAudio.getAudioType(),
                                        attachmentAudio.getLength(),
                                        attachmentAudio.getName(),
                                        -1L)
                                .withStatus(MessageStatus.UPLOADING)
                                .build();
                    }
                };
            case VIDEO:
                return new MessageInterceptor() {
                    @Override
                    public Message proceed(Message message) {
                        AttachmentVideo attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);

                        Uri copiedUri = FileUtils.copyFileBriviRioFolder(mContext, message);
                        return new MessageBuilder()
                                .workWith(message)
                                .withVideoAttachment(copiedUri.toString(),
                                        attachmentVideo.getThumbnailUrl(),
                                        attachmentVideo.getLength(),
                                        attachmentVideo.getName(),
                                        -1L,
                                        attachmentVideo.getOriginalWidth(),
                                        attachmentVideo.getOriginalHeight(),
                                        attachmentVideo.isContinuous())
                                .withStatus(MessageStatus.UPLOADING)
                                .build();
                    }
                };

            case IMAGE:
                return new MessageInterceptor() {
                    @Override
                    public Message proceed(Message message) {
                        AttachmentImage attachmentImage = (AttachmentImage) MessageUtils.extractAttachment(message);

                        Uri copiedUri = FileUtils.copyFileBriviRioFolder(mContext, message);
                        return new MessageBuilder()
                                .workWith(message)
                                .withImageAttachment(attachmentImage.getName(),
                                        copiedUri.toString(),
                                        attachmentImage.getThumbnailUrl(),
                                        -1L,
                                        attachmentImage.getImageType(),
                                        attachmentImage.getOriginalWidth(),
                                        attachmentImage.getOriginalHeight())
                                .withStatus(MessageStatus.UPLOADING)
                                .build();
                    }
                };

            case FILE:
                return new MessageInterceptor() {
                    @Override
                    public Message proceed(Message message) {
                        AttachmentFile attachmentFile = (AttachmentFile) MessageUtils.extractAttachment(message);

                        Uri copiedUri = FileUtils.copyFileBriviRioFolder(mContext, message);
                        return new MessageBuilder()
                                .workWith(message)
                                .withDocumentAttachment(attachmentFile.getName(),
                                        copiedUri.toString(),
                                        attachmentFile.getSize(),
                                        attachmentFile.getThumbnailUrl(),
                                        attachmentFile.isScanned())
                                .withStatus(MessageStatus.UPLOADING)
                                .build();
                    }
                };
        }

        return null;
    }
}
