/*
 * Builds interceptors that re-encode an image or video attachment into a temporary file and return
 * a rebuilt message in COPY_TO_FOLDER status. A null from build means the type is not handled, and
 * a null from proceed means conversion failed.
 */
package com.brivirio.messenger.core.manager.message;

import android.content.Context;
import android.net.Uri;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.core.builder.MessageBuilder;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.module.video.MediaController;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.MessageUtils;

import java.io.File;

import org.slf4j.Logger;

public class MessageCompressInterceptorFactory implements MessageInterceptorFactory {

    protected final Logger logger;
    private Context mContext;

    public MessageCompressInterceptorFactory(Context context) {
        this.mContext = context;
        this.logger = LoggerProvider.getLogger(getClass().getSimpleName());
    }

    @Override
    public MessageInterceptor build(AttachmentType type) {
        switch (type) {
            case IMAGE:
                // The message's attachment must be an AttachmentImage, or the cast below throws.
                return new BaseMessageInterceptor() {
                    @Override
                    public Message proceed(Message message) {

                        long tStart = System.currentTimeMillis();

                        AttachmentImage attachmentImage = (AttachmentImage) MessageUtils.extractAttachment(message);
                        Uri uri = Uri.parse(attachmentImage.getUrl());

                        // GIFs are not re-encoded. The message is rebuilt with the same URI and
                        // the file's current size on disk, so only the size and status change.
                        if (ImageUtil.isGIF(uri.getPath())) {

                            File file = new File(uri.getPath());

                            Message result = new MessageBuilder()
                                    .workWith(message)
                                    .withImageAttachment(attachmentImage.getName(),
                                            uri.toString(),
                                            attachmentImage.getThumbnailUrl(),
                                            file.length(),
                                            attachmentImage.getImageType(),
                                            attachmentImage.getOriginalWidth(),
                                            attachmentImage.getOriginalHeight())
                                    .withStatus(MessageStatus.COPY_TO_FOLDER)
                                    .build();
                            fixTime(tStart, "Convert image");

                            logger.debug("File is GIF, skip");
                            return result;

                        }

                        // A compression error is caught and logged, outputDir stays null, and
                        // proceed returns null instead of throwing.
                        String newFileName = FileUtils.getTmpFileFor(message, FileUtils.IO.WRITE);
                        File outputDir;
                        try {
                            String compressPath = ImageUtil.compressImage(mContext, uri, newFileName);
                            outputDir = new File(compressPath);
                        } catch (Exception e) {
                            outputDir = null;
                            logger.error("Error when compress image ", e);
                        }

                        Message result = null;
                        if (outputDir != null) {
                            uri = Uri.fromFile(outputDir);
                            // Points the attachment at the compressed file and takes its length
                            // from that file. Name, thumbnail, type and original dimensions are
                            // carried over.
                            result = new MessageBuilder()
                                    .workWith(message)
                                    .withImageAttachment(attachmentImage.getName(),
                                            uri.toString(),
                                            attachmentImage.getThumbnailUrl(),
                                            outputDir.length(),
                                            attachmentImage.getImageType(),
                                            attachmentImage.getOriginalWidth(),
                                            attachmentImage.getOriginalHeight())
                                    .withStatus(MessageStatus.COPY_TO_FOLDER)
                                    .build();
                            fixTime(tStart, "Convert image");
                        }
                        return result;
                    }
                };

            case VIDEO:
                return new BaseMessageInterceptor() {
                    @Override
                    public Message proceed(Message message) {

                        long tStart = System.currentTimeMillis();
                        // The message's attachment must be an AttachmentVideo, or the cast below
                        // throws.
                        AttachmentVideo attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);
                        Uri uri = Uri.parse(attachmentVideo.getUrl());

                        String fileName = FileUtils.getRealPathFromURI(uri, mContext);
                        String newFileName = FileUtils.getTmpFileFor(message, FileUtils.IO.WRITE);

                        // Trim points, output size and bitrate are read from preference keys built
                        // per message. Each falls back to -1 when nothing was stored for this
                        // message.
                        SettingsHelperPref settingsHelperPref = BriviRioApplication.getInstance().getSettingsHelperPref();
                        Long startTime = settingsHelperPref.getSetting(SettingsHelperPref.getVideoStartMs(message), -1L);

                        Long endTime = settingsHelperPref.getSetting(SettingsHelperPref.getVideoEndMs(message), -1L);

                        Integer width = settingsHelperPref.getSetting(SettingsHelperPref.getVideoWidth(message), -1);

                        Integer height = settingsHelperPref.getSetting(SettingsHelperPref.getVideoHeight(message), -1);

                        Integer bitrate = settingsHelperPref.getSetting(SettingsHelperPref.getVideoBitrate(message), -1);

                        File outputDir = MediaController.getInstance()
                                .convertVideo(message,
                                        fileName,
                                        newFileName,
                                        startTime,
                                        endTime,
                                        width,
                                        height,
                                        bitrate);
                        // A null file from convertVideo leaves the result null.
                        Message result = null;
                        if (outputDir != null) {
                            uri = Uri.fromFile(outputDir);
                            // Duration is measured again from the converted file, because the
                            // start and end times passed above can change it.
                            int duration = MediaUtil.getDuration(mContext, uri);
                            result = new MessageBuilder()
                                    .workWith(message)
                                    .withVideoAttachment(uri.toString(),
                                            attachmentVideo.getThumbnailUrl(),
                                            duration,
                                            attachmentVideo.getName(),
                                            outputDir.length(),
                                            attachmentVideo.getOriginalWidth(),
                                            attachmentVideo.getOriginalHeight(),
                                            attachmentVideo.isContinuous())
                                    .withStatus(MessageStatus.COPY_TO_FOLDER)
                                    .build();

                            fixTime(tStart, "Convert video");
                        }
                        return result;
                    }
                };

        }
        return null;
    }

}
