/*
 * Renders file-attachment messages in the popup chat list. After the base binding, it inflates a
 * file card into the holder's attachment container and fills in the file name, a document-type
 * badge and an optional thumbnail preview. It then picks a progress-indicator state: from the
 * download manager for incoming messages, or from the message status and upload state for the
 * user's own messages. The click listener is built last from whatever state was chosen, so the
 * state must be settled before it is attached.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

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
import com.brivirio.messenger.module.popup.adapter.holder.PopupBaseMessageHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberFileViewHolder;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

public class PopupChatFileAdapterDelegateImpl extends BasePopupChatAdapterDelegate {

    /**
     * Queried on every bind for the incoming-file download progress and completion; it is assigned
     * only in the constructor.
     */
    private FileDownloadManager mFileDownloadManager;

    private final MessagePreviewManager mMessagePreviewManager;

    public PopupChatFileAdapterDelegateImpl(Context context,
                                            StyleUtils styleUtils,
                                            SettingsHelper settingsHelper,
                                            ChatAdapter.ChatListener chatListener,
                                            ShowNameProvider showNameProvider,
                                            FileDownloadManager fileDownloadManager,
                                            MessageManager messageManager) {
        super(context,
                styleUtils,
                settingsHelper,
                chatListener,
                showNameProvider,
                messageManager);
        this.mFileDownloadManager = fileDownloadManager;
        // Taken from the application singleton rather than passed in, so the core service must
        // already exist when this delegate is constructed.
        this.mMessagePreviewManager = BriviRioApplication.getInstance().getCoreService().getMessagePreviewManager();
    }

    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Only the member-file type yields a holder; any other type returns null, so the adapter
        // must route here only the types accepted by isCanHandle(int).
        switch (viewType) {
            case PopupViewTypes.VIEW_TYPE_MEMBER_FILE:
                // File messages reuse the generic member message layout; the file card itself is
                // added into its attachment container during bindView.
                return new PopupMemberFileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popup_chat_member_message,
                        parent,
                        false));
            default:
                return null;
        }
    }

    @Override
    public boolean isCanHandle(Message message) {
        // The constant is on the left, so a message with a null attachment type simply returns
        // false.
        return AttachmentType.FILE.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(PopupChatViewHolder holder) {
        return holder instanceof PopupMemberFileViewHolder;
    }

    @Override
    public void bindView(Message item, PopupChatViewHolder viewHolder, int position) {
        super.bindView(item, viewHolder, position);
        // Only holders built on PopupBaseMessageHolder expose the attachment container; other
        // holders get the base binding alone.
        if (viewHolder instanceof PopupBaseMessageHolder) {
            ViewGroup messageAttachment = ((PopupBaseMessageHolder) viewHolder).mMessageAttachmentView;
            if (messageAttachment == null) return;

            // Holders are recycled, so the card from the previous message must be removed first,
            // or cards would pile up in the container.
            messageAttachment.removeAllViews();
            if (item.getAttachmentType() == AttachmentType.NONE) {
                messageAttachment.setVisibility(View.GONE);
                return;
            }

            // The container is passed as parent only to resolve layout params; the card is
            // attached explicitly at the end, once it is fully filled in.
            View attachmentFileView = LayoutInflater.from(mContext).inflate(R.layout.content_attachment_file, messageAttachment, false);

            TextView attachmentFileNameView = attachmentFileView.findViewById(R.id.attachmentFileName);
            View documentIconAreaView = attachmentFileView.findViewById(R.id.documentIconArea);
            TextView sizeView = attachmentFileView.findViewById(R.id.size);
            ImageView documentImageView = attachmentFileView.findViewById(R.id.documentImage);
            SimpleDraweeView documentPreviewView = attachmentFileView.findViewById(R.id.documentPreview);
            TextView documentExtensionView = attachmentFileView.findViewById(R.id.documentExtension);
            LoadingProgressViewV2 progressView = attachmentFileView.findViewById(R.id.progressView);
            TextView attachmentFileInfoView = attachmentFileView.findViewById(R.id.attachmentFileInfo);

            AttachmentFile attachmentFile = MessageUtils.extractAttachment(item);
            attachmentFileNameView.setText(attachmentFile.getName());
            // The type is resolved from the file name; a null result hides the colored badge. When
            // a type is found, its extension is shown in upper case.
            DocType docType = DocType.getTypeByName(attachmentFile.getName());
            if (docType != null) {
                documentIconAreaView.setVisibility(View.VISIBLE);
                documentImageView.setColorFilter(ContextCompat.getColor(messageAttachment.getContext(), docType.getColorResId()));
                documentExtensionView.setText(docType.getExtension().toUpperCase());
            } else {
                documentIconAreaView.setVisibility(View.GONE);
            }
            // A preview appears only for a non-blank thumbnail URL. That same URL is the main
            // image URI and also the source of the low-res request, cropped around the focus point
            // with corners rounded by the small padding dimension.
            if (StringUtils.isNotBlank(attachmentFile.getThumbnailUrl())) {
                documentPreviewView.setVisibility(View.VISIBLE);
                documentPreviewView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
                documentPreviewView.getHierarchy()
                        .setRoundingParams(RoundingParams
                                .fromCornersRadius(mContext.getResources().getDimensionPixelSize(R.dimen.padding_small)));
                documentPreviewView.setController(
                        Fresco.newDraweeControllerBuilder().setUri(ImageUtil.getUriForString(attachmentFile.getThumbnailUrl()))
                                .setLowResImageRequest(getImageRequestForThumbnail(attachmentFile.getThumbnailUrl())).build()
                );
            } else {
                documentPreviewView.setVisibility(View.GONE);
            }

            // Incoming files reflect the local download: in progress, finished, failed and needing
            // a resend, or not started.
            if (!item.getIsMy()) {
                if (mFileDownloadManager.isInProgress(item)) {
                    // The pair is (received, total). For example, (0, 500) gives state 1, a
                    // started but empty download, and (120, 500) gives state 2 with the bar at 120
                    // of 500.
                    Pair<Integer, Integer> downloadState = mFileDownloadManager.getDownloadState(item);
                    progressView.setMax(downloadState.second);
                    progressView.setProgress(downloadState.first);
                    if (downloadState.first > 0) {
                        progressView.setLoadingState(2);
                    } else {
                        progressView.setLoadingState(1);
                    }
                    sizeView.setText(FileUtils.formatFileSize(attachmentFile.getSize()));
                    sizeView.setVisibility(View.VISIBLE);
                } else if (mFileDownloadManager.isCompleted(item)) {
                    progressView.setLoadingState(-1);
                    FileUtils.createLocalFileNameFor(item, FileUtils.IO.READ);
                    sizeView.setText(FileUtils.formatFileSize(attachmentFile.getSize()));
                    sizeView.setVisibility(View.VISIBLE);
                } else if (MessageUtils.isNeedManualResend(item)) {
                    progressView.setLoadingState(3);
                    sizeView.setText(mContext.getText(R.string.repeat_uploading));
                    sizeView.setVisibility(View.VISIBLE);
                } else {
                    // None of the above applies, so state 0 marks a file that has not been fetched
                    // yet.
                    progressView.setLoadingState(0);
                    sizeView.setText(FileUtils.formatFileSize(attachmentFile.getSize()));
                    sizeView.setVisibility(View.VISIBLE);
                }
            } else {
                // The user's own files reflect the sending pipeline status instead of downloads.
                switch (item.getStatus()) {
                    // An empty case with no break falls through to COMPRESSING, so copying is
                    // displayed the same way: state 3 if a manual resend is needed, otherwise
                    // state 1.
                    case COPY_TO_FOLDER: {
                    }
                    case COMPRESSING: {
                        if (MessageUtils.isNeedManualResend(item)) {
                            progressView.setLoadingState(3);
                        } else {
                            progressView.setLoadingState(1);
                        }
                        break;
                    }
                    case UPLOADING: {
                        if (MessageUtils.isNeedManualResend(item)) {
                            progressView.setLoadingState(3);
                        } else {
                            // The pair is (sent, total). For example, (0, 200) gives state 1, (50,
                            // 200) gives state 2, and (200, 200) gives state 4 because sent has
                            // reached total.
                            Pair<Integer, Integer> state = mMessageManager.getUploadState(item);
                            progressView.setProgress(state.first);
                            progressView.setMax(state.second);
                            if (state.first > 0) {
                                if (state.first >= state.second) {
                                    progressView.setLoadingState(4);
                                } else {
                                    progressView.setLoadingState(2);
                                }
                            } else {
                                progressView.setLoadingState(1);
                            }
                        }
                        break;
                    }
                    // Any other status shows state 3 when a manual resend is needed and state -1
                    // otherwise.
                    default: {
                        if (MessageUtils.isNeedManualResend(item)) {
                            progressView.setLoadingState(3);
                        } else {
                            progressView.setLoadingState(-1);
                        }
                    }
                }
            }
            sizeView.setText(FileUtils.formatFileSize(attachmentFile.getSize()));
            sizeView.setVisibility(View.VISIBLE);

            // The state is read back after all branches, so the listener matches the state chosen
            // in this bind; a later change of state needs a rebind to update it.
            progressView.setOnClickListener(getLoadingListener(item,
                    position,
                    progressView.getLoadingState()));

            // The extra info line is always hidden on this card.
            attachmentFileInfoView.setVisibility(View.GONE);
            messageAttachment.addView(attachmentFileView);
            messageAttachment.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getTypeOf(Message message) {
        // Non-file messages return -1, which matches no popup view type handled here.
        if (AttachmentType.FILE.equals(message.getAttachmentType())) {
            return PopupViewTypes.VIEW_TYPE_MEMBER_FILE;
        }

        return -1;
    }

    @Override
    public boolean isCanHandle(int type) {
        return type == PopupViewTypes.VIEW_TYPE_MEMBER_FILE;
    }
}
