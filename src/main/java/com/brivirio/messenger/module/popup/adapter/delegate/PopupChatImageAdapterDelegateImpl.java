/*
 * Binds image-attachment messages into a dedicated image holder in the popup chat list. It sets
 * the progress state from the download manager and decides between the downloaded local file and
 * the thumbnail URL. The chosen source is loaded through Fresco with the thumbnail as a low-res
 * placeholder, and a GIF badge and a dimming overlay are set to match. The overlay is reset when a
 * holder is recycled, and the final click listener either cancels an active download or opens the
 * attachment.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberImageMessageViewHolder;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.File;

public class PopupChatImageAdapterDelegateImpl extends BasePopupChatAdapterDelegate {

    private final FileDownloadManager mFileDownloadManager;

    public PopupChatImageAdapterDelegateImpl(Context context,
                                             ChatAdapter.ChatListener chatListener,
                                             StyleUtils styleUtils,
                                             SettingsHelper settingsHelper,
                                             MessageManager messageManager,
                                             FileDownloadManager downloadManager,
                                             ShowNameProvider showNameProvider) {
        super(context,
                styleUtils,
                settingsHelper,
                chatListener,
                showNameProvider,
                messageManager);
        this.mFileDownloadManager = downloadManager;
    }

    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // The view type is not checked, so every call returns an image holder; routing relies on
        // isCanHandle(int).
        return new PopupMemberImageMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popup_chat_member_image_message,
                parent,
                false));
    }

    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.IMAGE.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(PopupChatViewHolder holder) {
        return holder instanceof PopupMemberImageMessageViewHolder;
    }

    @Override
    public void bindView(Message item, PopupChatViewHolder viewHolder, int position) {
        super.bindView(item, viewHolder, position);
        // Only image holders carry the progress, image, GIF-badge and overlay views bound below.
        if (viewHolder instanceof PopupMemberImageMessageViewHolder) {
            PopupMemberImageMessageViewHolder memberImageMessageViewHolder = (PopupMemberImageMessageViewHolder) viewHolder;
            LoadingProgressViewV2 progressView = memberImageMessageViewHolder.progressView;
            TextView infoStringView = memberImageMessageViewHolder.infoStringView;
            SimpleDraweeView imageView = memberImageMessageViewHolder.imageView;
            View attachmentGif = memberImageMessageViewHolder.attachmentGif;
            View blackout = memberImageMessageViewHolder.blackout;

            AttachmentImage image = MessageUtils.extractAttachment(item);
            memberImageMessageViewHolder.imageView.setLegacyVisibilityHandlingEnabled(true);
            // The message id serves as both the tag and the shared-element transition name, so it
            // must be non-null and unique within the list.
            memberImageMessageViewHolder.imageView.setTag(item.getId());
            ViewCompat.setTransitionName(memberImageMessageViewHolder.imageView, item.getId()
                    .toString());
            // When no image attachment can be extracted, all image and progress setup is skipped,
            // but the click listener below is still installed.
            if (image != null) {
                // This starts as the thumbnail URL and is swapped for the local path only when the
                // download is complete and the file actually exists on disk.
                String localImagePath = image.getThumbnailUrl();
                // Uses the same state mapping as file downloads: state 2 once bytes have arrived,
                // otherwise 1. The overlay stays on while downloading.
                if (mFileDownloadManager.isInProgress(item)) {
                    Pair<Integer, Integer> downloadState = mFileDownloadManager.getDownloadState(item);
                    progressView.setMax(downloadState.second);
                    progressView.setProgress(downloadState.first);
                    if (downloadState.first > 0) {
                        progressView.setLoadingState(2);
                    } else {
                        progressView.setLoadingState(1);
                    }
                    updateBlackOutView(blackout, true);
                } else if (mFileDownloadManager.isCompleted(item)) {
                    progressView.setLoadingState(-1);
                    String path = FileUtils.createLocalFileNameFor(item, FileUtils.IO.READ);
                    if (FileUtils.isFileExists(path)) {
                        localImagePath = path;
                    }
                    updateBlackOutView(blackout, false);
                } else if (MessageUtils.isNeedManualResend(item)) {
                    // A failed transfer that needs a manual resend shows state 3 with the overlay
                    // on.
                    progressView.setLoadingState(3);
                    updateBlackOutView(blackout, true);
                } else {
                    // Not yet downloaded: state 0, and the size is shown in the info line so the
                    // user knows what a tap will fetch.
                    progressView.setLoadingState(0);
                    infoStringView.setText(FileUtils.formatFileSize(image.getSize()));
                    updateBlackOutView(blackout, false);
                }
                progressView.setOnClickListener(getLoadingListener(item,
                        position,
                        progressView.getLoadingState()));

                Uri uri = UriUtil.parseUriOrNull(localImagePath);
                Uri filePath;
                if (!UriUtil.isNetworkUri(uri)) {
                    filePath = Uri.fromFile(new File(localImagePath));
                } else {
                    filePath = uri;
                }
                // The holder's color fills the placeholder until the image loads.
                ColorDrawable colorDrawable = new ColorDrawable(viewHolder.color);
                BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        super.onFailure(id, throwable);
                    }
                };
                // GIF detection uses the final chosen path and drives the drawee hierarchy,
                // animation autoplay and the GIF badge together.
                boolean isGIF = ImageUtil.isGIF(localImagePath);
                imageView.setHierarchy(getGenericDraweeHierarchy(colorDrawable, isGIF));
                imageView.setController(
                        Fresco.newDraweeControllerBuilder()
                                .setUri(filePath)
                                .setLowResImageRequest(getImageRequestForThumbnail(image.getThumbnailUrl()))
                                .setControllerListener(listener)
                                .setAutoPlayAnimations(true).build()
                );
                if (isGIF) {
                    attachmentGif.setVisibility(View.VISIBLE);
                } else {
                    attachmentGif.setVisibility(View.GONE);
                }
            }
            // This listener replaces the one set above: while a download runs, a click cancels it
            // through the chat listener; otherwise it acts as an attachment click.
            memberImageMessageViewHolder.progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFileDownloadManager.isInProgress(item)) {
                        mChatListener.onCancelMessageLoadClick(item);
                    } else {
                        getAttachClickListener(item, memberImageMessageViewHolder, position).onClick(v);
                    }
                }
            });
        }
    }

    /**
     * A recycled holder has its overlay cleared so it does not carry over to the next message
     * bound into it.
     */
    @Override
    public void onViewRecycled(PopupChatViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof PopupMemberImageMessageViewHolder) {
            updateBlackOutView(((PopupMemberImageMessageViewHolder) holder).blackout, false);
        }
    }

    @Override
    public int getTypeOf(Message message) {
        // Non-image messages return -1, which matches no popup view type handled here.
        if (AttachmentType.IMAGE.equals(message.getAttachmentType())) {
            return PopupViewTypes.VIEW_TYPE_MEMBER_IMAGE_MESSAGE;
        }

        return -1;
    }

    @Override
    public boolean isCanHandle(int type) {
        return type == PopupViewTypes.VIEW_TYPE_MEMBER_IMAGE_MESSAGE;
    }
}
