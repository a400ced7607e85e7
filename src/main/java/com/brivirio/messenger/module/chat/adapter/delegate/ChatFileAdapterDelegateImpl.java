/*
 * Shows chat messages with a generic file attachment as a file card inside the standard own or
 * member message layout. createViewHolder inflates the message layout and adds the attachment card
 * to its attachment container. bindView then looks up the card's views by id and shows the name, a
 * colored extension badge when the name maps to a known document type, an optional rounded
 * thumbnail and a progress state. Incoming messages take that state from FileDownloadManager;
 * outgoing ones take it from the message status and MessageManager's upload counters. For a PDF
 * whose download is complete, the page count from MessagePreviewManager appears as an extra info
 * line.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.DocType;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.brivirio.messenger.core.extension.attachment.AttachmentFile;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.MessagePreviewManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.BaseMessageHolder;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberFileViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyFileViewHolder;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatFileAdapterDelegateImpl extends BaseChatAdapterDelegate {

    /**
     * Gives the download state for incoming files. For PDFs from either side, it also gives the
     * completed local file whose pages are counted.
     */
    private FileDownloadManager mFileDownloadManager;

    /**
     * Taken from the application's core service at construction, so the application instance and
     * its core service must exist before this delegate is created. It is used here only to count
     * PDF pages.
     */
    private MessagePreviewManager mMessagePreviewManager;

    public ChatFileAdapterDelegateImpl(final Context context,
                                       final ChatAdapter.ChatListener chatListener,
                                       final StyleUtils styleUtils,
                                       final SettingsHelper settingsHelper,
                                       final FileDownloadManager fileDownloadManager,
                                       final MessageManager messageManager,
                                       final ShowNameProvider showNameProvider) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
        mFileDownloadManager = fileDownloadManager;
        mMessagePreviewManager = BriviRioApplication.getInstance().getCoreService().getMessagePreviewManager();
    }

    /**
     * Both branches inflate the card with attachToRoot false and then add it by hand, so each
     * holder gets exactly one attachment card when it is created. bindView later finds the card's
     * views by id instead of inflating again. Unknown view types return null.
     */
    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        ChatViewHolder viewHolder = null;
        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_MY_FILE: {
                View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_message, parent, false);
                viewHolder = new MyFileViewHolder(contentView);

                View messageAttachmentView =
                        LayoutInflater.from(mContext).inflate(R.layout.content_attachment_file, ((MyFileViewHolder) viewHolder).mMessageAttachmentView, false);
                ((MyFileViewHolder) viewHolder).mMessageAttachmentView.addView(messageAttachmentView);
                break;
            }
            case ChatViewTypes.VIEW_TYPE_MEMBER_FILE: {
                View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_member_message, parent, false);
                viewHolder = new MemberFileViewHolder(contentView);

                View messageAttachmentView =
                        LayoutInflater.from(mContext).inflate(R.layout.content_attachment_file, ((MemberFileViewHolder) viewHolder).mMessageAttachmentView, false);
                ((MemberFileViewHolder) viewHolder).mMessageAttachmentView.addView(messageAttachmentView);
                break;
            }
            default:
                break;
        }
        return viewHolder;
    }

    /**
     * Accepts every FILE message regardless of sender; getTypeOf then splits them by getIsMy.
     */
    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.FILE.equals(message.getAttachmentType());
    }

    /**
     * Uses instanceof, so subclasses of either holder also match.
     */
    @Override
    public boolean isCanHandle(ChatViewHolder viewHolder) {
        return viewHolder instanceof MyFileViewHolder || viewHolder instanceof MemberFileViewHolder;
    }

    @Override
    public void bindView(final Message message, final ChatViewHolder baseViewHolder, final int position) {
        super.bindView(message, baseViewHolder, position);

        // Only holders extending BaseMessageHolder get the file card filled; any other holder
        // keeps just the base binding.
        if (baseViewHolder instanceof BaseMessageHolder) {
            View messageAttachmentView = ((BaseMessageHolder) baseViewHolder).mMessageAttachmentView;

            final TextView attachmentFileName = messageAttachmentView.findViewById(R.id.attachmentFileName);
            final View documentIconArea = messageAttachmentView.findViewById(R.id.documentIconArea);
            final TextView size = messageAttachmentView.findViewById(R.id.size);
            final ImageView documentImage = messageAttachmentView.findViewById(R.id.documentImage);
            final SimpleDraweeView documentPreview = messageAttachmentView.findViewById(R.id.documentPreview);
            final TextView documentExtension = messageAttachmentView.findViewById(R.id.documentExtension);
            final LoadingProgressViewV2 progressView = messageAttachmentView.findViewById(R.id.progressView);
            final TextView attachmentFileInfo = messageAttachmentView.findViewById(R.id.attachmentFileInfo);

            final AttachmentFile attachmentFile = (AttachmentFile) MessageUtils.extractAttachment(message);
            String fileName = attachmentFile.getName();

            attachmentFileName.setText(fileName);
            // The badge depends on the file name alone. A name that DocType recognizes gets its
            // color tint and its extension in upper case, so a type with extension pdf shows PDF.
            // An unrecognized name hides the whole icon area.
            DocType docType = DocType.getTypeByName(fileName);
            if (docType != null) {
                documentIconArea.setVisibility(View.VISIBLE);
                documentImage.setColorFilter(ContextCompat.getColor(mContext, docType.getColorResId()));
                documentExtension.setText(docType.getExtension().toUpperCase());
            } else {
                documentIconArea.setVisibility(View.GONE);
            }

            // A blank or missing thumbnail URL hides the preview. Otherwise the preview uses focus
            // crop with corners rounded by the small padding size, and a low-resolution request is
            // displayed first while the full image loads.
            if (StringUtils.isNotBlank(attachmentFile.getThumbnailUrl())) {
                documentPreview.setVisibility(View.VISIBLE);
                documentPreview.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
                documentPreview.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(mContext.getResources().getDimensionPixelSize(R.dimen.padding_small)));
                final DraweeController controller = Fresco.newDraweeControllerBuilder()

                        .setUri(ImageUtil.getUriForString(attachmentFile.getThumbnailUrl()))
                        .setLowResImageRequest(getImageRequestForThumbnail(attachmentFile.getThumbnailUrl()))
                        .build();
                documentPreview.setController(controller);
            } else {
                documentPreview.setVisibility(View.GONE);
            }

            // Incoming files: a running download gives state 2 once any bytes have arrived and
            // state 1 before that, so (0, 2048) gives 1 and (512, 2048) gives 2. A completed
            // download gives -1. A download not yet started gives 3 if a resend is needed, else 0.
            if (!message.getIsMy()) {
                if (mFileDownloadManager.isInProgress(message)) {
                    Pair<Integer, Integer> downloadState = mFileDownloadManager.getDownloadState(message);
                    progressView.setMax(downloadState.second);
                    progressView.setProgress(downloadState.first);
                    if (downloadState.first > 0) {
                        progressView.setLoadingState(2);
                    } else {
                        progressView.setLoadingState(1);
                    }

                    size.setText(FileUtils.formatFileSize(attachmentFile.getSize()));
                    size.setVisibility(View.VISIBLE);
                } else if (mFileDownloadManager.isCompleted(attachmentFile, message)) {
                    progressView.setLoadingState(-1);

                    size.setText(FileUtils.formatFileSize(attachmentFile.getSize()));
                    size.setVisibility(View.VISIBLE);
                } else {    // not started
                    if (MessageUtils.isNeedManualResend(message)) {
                        progressView.setLoadingState(3);
                        size.setText(mContext.getText(R.string.repeat_uploading));
                        size.setVisibility(View.VISIBLE);
                    } else {
                        progressView.setLoadingState(0);
                        size.setText(FileUtils.formatFileSize(attachmentFile.getSize()));
                        size.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Outgoing files follow the same status mapping as outgoing continuous videos.
                // Copy and compress show state 1, and upload compares sent against total, so
                // (2048, 2048) gives state 4. Other statuses give -1, and each case becomes 3 when
                // a manual resend is needed.
                switch (message.getStatus()) {
                    case COPY_TO_FOLDER:
                    case COMPRESSING:
                        if (MessageUtils.isNeedManualResend(message)) {
                            progressView.setLoadingState(3);
                        } else {
                            progressView.setLoadingState(1);
                        }
                        break;
                    case UPLOADING:
                        if (MessageUtils.isNeedManualResend(message)) {
                            progressView.setLoadingState(3);
                        } else {
                            Pair<Integer, Integer> integerIntegerPair = mMessageManager.getUploadState(message);
                            progressView.setProgress(integerIntegerPair.first);
                            progressView.setMax(integerIntegerPair.second);
                            if (integerIntegerPair.first > 0) {
                                if (integerIntegerPair.first >= integerIntegerPair.second) {
                                    progressView.setLoadingState(4);
                                } else {
                                    progressView.setLoadingState(2);
                                }
                            } else {
                                progressView.setLoadingState(1);
                            }
                        }
                        break;
                    default:
                        if (MessageUtils.isNeedManualResend(message)) {
                            progressView.setLoadingState(3);
                        } else {
                            progressView.setLoadingState(-1);
                        }
                        break;
                }
            }
            // Runs for both directions after the branches above, so the formatted size is the
            // label's final text. A size of 0 or less makes the label INVISIBLE, which keeps its
            // space in the layout.
            size.setText(FileUtils.formatFileSize(attachmentFile.getSize()));
            size.setVisibility(attachmentFile.getSize() > 0 ? View.VISIBLE : View.INVISIBLE);
            // Reads the state chosen above, so the listener must be set after it.
            progressView.setOnClickListener(getLoadingListener(message, position, progressView.getLoadingState()));

            // The page count is read from the local file only when the PDF's download is complete.
            // For example, 3 pages shows the plural pages string for 3, while 0 hides the line.
            if (DocType.PDF.equals(docType)) {
                FileDownloadManager.CompletedModel model = mFileDownloadManager.getDownloadStateCompletedModel(attachmentFile, message);
                if (mFileDownloadManager.isCompleted(model)) {
                    int pdfPagesNum = mMessagePreviewManager.extractPdfPages(model.getLocalFileName());
                    attachmentFileInfo.setVisibility(pdfPagesNum > 0 ? View.VISIBLE : View.GONE);
                    String pageNumStr = mContext.getResources().getQuantityString(R.plurals.pages, pdfPagesNum, pdfPagesNum);
                    attachmentFileInfo.setText(pageNumStr);
                } else {
                    attachmentFileInfo.setVisibility(View.GONE);
                }

            } else {
                attachmentFileInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds nothing to the base recycling; the file card keeps its views and is refilled on the
     * next bind.
     */
    @Override
    public void onViewRecycled(ChatViewHolder baseViewHolder) {
        super.onViewRecycled(baseViewHolder);
    }

    /**
     * Returns -1 for any non-FILE message; FILE messages map to the own or member type by getIsMy.
     */
    @Override
    public int getTypeOf(Message message) {
        int type = -1;
        if (AttachmentType.FILE.equals(message.getAttachmentType())) {
            type = message.getIsMy() ? ChatViewTypes.VIEW_TYPE_MY_FILE : ChatViewTypes.VIEW_TYPE_MEMBER_FILE;
        }
        return type;
    }

    /**
     * Must match the two types produced by getTypeOf and inflated in createViewHolder.
     */
    @Override
    public boolean isCanHandle(int viewType) {
        return viewType == ChatViewTypes.VIEW_TYPE_MY_FILE || viewType == ChatViewTypes.VIEW_TYPE_MEMBER_FILE;
    }

}
