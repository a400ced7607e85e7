/*
 * Binds chat messages that carry a single image attachment to one of two list rows, one for the
 * user's own messages and one for other members' messages. The chat adapter routes work here
 * through isCanHandle and getTypeOf, then createViewHolder inflates the row and bindView sizes the
 * bubble, picks an image source, loads it with Fresco and sets the progress overlay. For members'
 * images the download state comes from the shared FileDownloadManager; for the user's own images
 * it comes from the message status and MessageManager upload progress. Each holder caches the last
 * loaded URI and status, so rebinding reloads only when one of them changes.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.GroupedMessage;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberImageViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyImageViewHolder;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.listener.BaseRequestListener;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;

/**
 * Delegate for image-attachment messages that are not grouped; it serves both the incoming
 * (member) and outgoing (my) image layouts.
 */
public class ChatImageAdapterDelegateImpl extends BaseChatAdapterDelegate {

    /**
     * Used only in the member branch, to read download progress, find completed local copies and
     * decide between cancel and open on click.
     */
    private final FileDownloadManager mFileDownloadManager;
    /**
     * Top inset of the nine-patch bubble background, applied on all four sides of a static image's
     * message area.
     */
    private int mDefaultPadding;
    /**
     * Smaller uniform inset used instead of mDefaultPadding when the image is animated.
     */
    private int mGifPadding;

    /**
     * Computes both paddings once, so every bind reuses them without reading resources again.
     */
    public ChatImageAdapterDelegateImpl(Context context,
                                        ChatAdapter.ChatListener chatEventsListener,
                                        StyleUtils styleUtils,
                                        SettingsHelper settingsHelper,
                                        MessageManager messageManager,
                                        FileDownloadManager fileDownloadManager,
                                        ShowNameProvider showNameProvider) {
        super(context,
                chatEventsListener,
                styleUtils,
                settingsHelper,
                showNameProvider,
                messageManager);
        mFileDownloadManager = fileDownloadManager;
        // The cast requires bg_chat_message to be a nine-patch; getPadding fills the rect with its
        // content insets, and only the top inset is kept as the uniform padding.
        NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(mContext, R.drawable.bg_chat_message);
        Rect rect = new Rect();
        drawable.getPadding(rect);
        mDefaultPadding = rect.top;
        mGifPadding = mContext.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
    }

    /**
     * Returns null for any other view type, so the adapter should call this only with a type for
     * which isCanHandle(int) returns true.
     */
    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_MY_IMAGE_MESSAGE:
                final View myImageMessage = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_image_message, parent, false);
                return new MyImageViewHolder(myImageMessage);
            case ChatViewTypes.VIEW_TYPE_MEMBER_IMAGE_MESSAGE:
                final View memberImageMessage = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_member_image_message, parent, false);
                return new MemberImageViewHolder(memberImageMessage);
            default:
                return null;
        }
    }

    /**
     * Grouped messages are rejected even when they carry an image, leaving them to another
     * delegate; any other message qualifies only if its attachment type is IMAGE.
     */
    @Override
    public boolean isCanHandle(Message message) {
        if (message instanceof GroupedMessage)
            return false;
        return AttachmentType.IMAGE.equals(message.getAttachmentType());
    }

    /**
     * Matches both holder classes this delegate creates, so binding and recycling reach it for
     * either row.
     */
    @Override
    public boolean isCanHandle(ChatViewHolder holder) {
        return holder instanceof MemberImageViewHolder || holder instanceof MyImageViewHolder;
    }

    /**
     * Runs the base binding first, then branches on the holder class; each branch sizes the views,
     * chooses a URI, loads through Fresco only when the holder reports a change, and sets the
     * progress state and blackout.
     */
    @Override
    public void bindView(final Message message, ChatViewHolder holder, final int position) {
        super.bindView(message, holder, position);
        if (holder instanceof MemberImageViewHolder) {
            final MemberImageViewHolder memberHolder = (MemberImageViewHolder) holder;
            // The extracted attachment is cast to AttachmentImage, so any message routed here must
            // carry that attachment class.
            AttachmentImage attachmentImage = (AttachmentImage) MessageUtils.extractAttachment(message);
            boolean isAnimated = AttachmentImage.ImageType.ANIMATED.equals(attachmentImage.getImageType());
            // The inner margin applies only when there is caption text and the image is static;
            // animated images and images without a caption get a margin of zero.
            boolean needMargin = !TextUtils.isEmpty(message.getText()) && !isAnimated;
            int margin = needMargin ? mContext.getResources().getDimensionPixelSize(R.dimen.padding_2) : 0;
            int padding = isAnimated ? mGifPadding : mDefaultPadding;
            int bottomPadding = 0;
            // The base class maps the original pixel size to the on-screen bubble size; its width
            // also becomes the message area width.
            ViewSize widthHeight = getCalculatedSize(
                    attachmentImage.getOriginalWidth(),
                    attachmentImage.getOriginalHeight());

            final View mBgOverlayContainer = memberHolder.mBgOverlayContainer;
            final SimpleDraweeView imageView = memberHolder.imageView;
            final LoadingProgressViewV2 progressView = memberHolder.progressView;

            final View blackout = memberHolder.blackout;

            final View attachmentGif = memberHolder.attachmentGif;
            final View mMessageArea = memberHolder.mMessageArea;
            final TextView infoStringView = memberHolder.infoStringView;
            final TextView senderNameView = memberHolder.mUserName;

            ViewGroup.LayoutParams lp = mMessageArea.getLayoutParams();
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

            lp.width = widthHeight.getWidth();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The image is narrower than the bubble by the margin and padding on both sides; with
            // a bubble width of 600, margin 8 and padding 10, the image is 600 - 16 - 20 = 564
            // wide while keeping the computed height.
            layoutParams.width = widthHeight.getWidth() - (margin * 2) - (padding * 2);
            layoutParams.height = widthHeight.getHeight();
            imageView.setLegacyVisibilityHandlingEnabled(true);
            // The message id is the view tag and also, as a string, the transition name, tying the
            // view to its message for shared-element transitions.
            imageView.setTag(message.getId());
            ViewCompat.setTransitionName(imageView, message.getId().toString());
            mMessageArea.setLayoutParams(lp);
            imageView.setLayoutParams(layoutParams);

            if (attachmentImage != null) {
                // Starts with the thumbnail URL; the completed branch below swaps it for the local
                // file name when the downloaded file still exists.
                String loadUrl = attachmentImage.getThumbnailUrl();
                FileDownloadManager.CompletedModel completedModel = mFileDownloadManager.getDownloadStateCompletedModel(attachmentImage, message);
                // Three mutually exclusive cases: an active download, a completed download, or
                // neither (either needing manual resend or simply not yet downloaded).
                if (mFileDownloadManager.isInProgress(message)) {
                    // The pair supplies the current amount as first and the maximum as second;
                    // state 2 is chosen once first is above zero, otherwise state 1.
                    Pair<Integer, Integer> downloadState = mFileDownloadManager.getDownloadState(message);
                    progressView.setMax(downloadState.second);
                    progressView.setProgress(downloadState.first);
                    if (downloadState.first > 0) {
                        progressView.setLoadingState(2);
                    } else {
                        progressView.setLoadingState(1);
                    }
                    updateBlackOutView(blackout, true);
                } else if (mFileDownloadManager.isCompleted(completedModel)) {
                    // A completed download hides the overlay with state -1 and removes the
                    // blackout, whether or not the local file still exists.
                    progressView.setLoadingState(-1);
                    if (completedModel.isExists()) {
                        loadUrl = completedModel.getLocalFileName();
                    }
                    updateBlackOutView(blackout, false);
                } else {
                    // Without a download, a message needing manual resend gets state 3 with
                    // blackout; otherwise state 0 is shown with the formatted attachment size in
                    // the info text.
                    if (MessageUtils.isNeedManualResend(message)) {
                        progressView.setLoadingState(3);
                        updateBlackOutView(blackout, true);
                    } else {
                        progressView.setLoadingState(0);
                        infoStringView.setText(FileUtils.formatFileSize(attachmentImage.getSize()));
                        updateBlackOutView(blackout, false);
                    }
                }
                progressView.setOnClickListener(getLoadingListener(message, position, progressView.getLoadingState()));
                // A network URI is used as is; anything else is treated as a file path. If
                // building the file URI throws, the error is logged and imageUri stays null, which
                // makes the full-size request below null too.
                Uri originalUri = UriUtil.parseUriOrNull(loadUrl);
                Uri imageUri = null;
                try {
                    imageUri = UriUtil.isNetworkUri(originalUri) ? originalUri : Uri.fromFile(new File(loadUrl));
                } catch (Exception e) {
                    logger.error("parse uri error", e);
                }
                // Compares the URI and message status with what the holder last loaded; when both
                // match, the hierarchy and controller are left alone so a rebind keeps the current
                // image.
                boolean needLoad = memberHolder.isNeedLoad(imageUri, message.getStatus());
                if (needLoad) {
                    memberHolder.setLoadedUrlAndStatus(imageUri, message.getStatus());
                }
                final Uri finalImageUri = imageUri;
                // On an IllegalArgumentException the view falls back to the thumbnail alone, the
                // overlay switches to state 3 with a click listener for that state, and the image
                // is dimmed; other failures are only logged.
                BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {

                    @Override
                    public void onFailure(String id, final Throwable throwable) {
                        super.onFailure(id, throwable);
                        if (throwable instanceof IllegalArgumentException) {
                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(getImageRequestForThumbnail(attachmentImage.getThumbnailUrl()))
                                    .setAutoPlayAnimations(true)
                                    .build();
                            imageView.setController(controller);
                            progressView.setLoadingState(3);
                            progressView.setOnClickListener(getLoadingListener(message,
                                    position,
                                    progressView.getLoadingState()));
                            updateBlackOutView(blackout, true);
                        }
                        logger.error("image load failure " + finalImageUri, throwable);
                    }
                };

                GenericDraweeHierarchy genericDraweeHierarchy = null;

                if (needLoad) {
                    // The third argument is true only when the sender name is visible and there is
                    // caption text.
                    genericDraweeHierarchy = getNewGenericDraweeHierarchy(
                            null,
                            isAnimated,
                            memberHolder.mUserName.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(message.getText()));
                    imageView.setHierarchy(genericDraweeHierarchy);
                }

                // The request listener repeats the state 3 fallback from the pipeline side; that
                // update is posted to the main looper because it touches views.
                ImageRequest imageRequest =
                        imageUri != null
                                ? ImageRequestBuilder.fromRequest(ImageRequest.fromUri(imageUri))
                                .setRequestListener(new BaseRequestListener() {
                                    @Override
                                    public void onRequestFailure(ImageRequest request, String requestId, Throwable throwable, boolean isImmediate) {
                                        logger.error("imageRequest image load failure " + request.getSourceUri(), throwable);
                                        if (throwable instanceof IllegalArgumentException) {
                                            // request callbacks may arrive off the UI thread
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressView.setLoadingState(3);
                                                    progressView.setOnClickListener(getLoadingListener(message,
                                                            position,
                                                            progressView.getLoadingState()));
                                                    updateBlackOutView(blackout, true);
                                                }
                                            });
                                        }
                                        super.onRequestFailure(request, requestId, throwable, isImmediate);
                                    }
                                }).build()
                                : null;
                // The thumbnail is the low-resolution request, which Fresco shows until the full
                // request finishes; both are built on every bind, but the controller is applied
                // only when needLoad is true.
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setLowResImageRequest(getImageRequestForThumbnail(attachmentImage.getThumbnailUrl()))
                        .setControllerListener(controllerListener)
                        .setAutoPlayAnimations(true);
                AbstractDraweeController draweeController = controllerBuilder.build();
                if (needLoad) {
                    imageView.setController(draweeController);
                }
                // Both cases use the same uniform padding; animated images also show the overlay
                // container and the animation badge, and get bottom padding only when there is no
                // caption, while static images always get it.
                if (isAnimated) {
                    mMessageArea.setPadding(padding, padding, padding, padding);
                    mBgOverlayContainer.setVisibility(View.VISIBLE);
                    attachmentGif.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(message.getText())) {
                        bottomPadding = mContext.getResources().getDimensionPixelSize(R.dimen.padding_2);
                    }
                } else {
                    mMessageArea.setPadding(padding, padding, padding, padding);
                    mBgOverlayContainer.setVisibility(View.GONE);
                    attachmentGif.setVisibility(View.GONE);
                    bottomPadding = mContext.getResources().getDimensionPixelSize(R.dimen.padding_2);
                }
                View bottomLayout = memberHolder.mBottomLayout;
                // Only the right and bottom paddings of the bottom layout change; left and top
                // keep their current values.
                bottomLayout.setPadding(bottomLayout.getPaddingLeft(), bottomLayout.getPaddingTop(), bottomPadding, bottomPadding);
                // The margin goes on the image's parent container, and both containers request a
                // new layout so the size and margin changes take effect.
                ViewGroup parent = (ViewGroup) memberHolder.imageView.getParent();
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                marginLayoutParams.setMargins(margin, margin, margin, margin);
                bottomLayout.requestLayout();
                parent.requestLayout();
            }
            // This runs after the block above, so on each bind it replaces the listener from
            // getLoadingListener: a click cancels an active download and otherwise goes to the
            // attachment click handler.
            progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mFileDownloadManager.isInProgress(message)) {
                        mChatListener.onCancelMessageLoadClick(message);
                    } else {
                        getAttachClickListener(message, memberHolder, position).onClick(view);
                    }
                }
            });
        } else if (holder instanceof MyImageViewHolder) {
            // Outgoing branch: the image source is the local file, and progress comes from the
            // message status and upload state rather than from downloads.
            final MyImageViewHolder myHolder = (MyImageViewHolder) holder;
            AttachmentImage attachmentImage = (AttachmentImage) MessageUtils.extractAttachment(message);
            boolean isAnimated = AttachmentImage.ImageType.ANIMATED.equals(attachmentImage.getImageType());
            boolean needMargin = !TextUtils.isEmpty(message.getText()) && !isAnimated;
            int margin = needMargin ? mContext.getResources().getDimensionPixelSize(R.dimen.padding_2) : 0;
            int padding = isAnimated ? mGifPadding : mDefaultPadding;

            ViewSize widthHeight = getCalculatedSize(
                    attachmentImage.getOriginalWidth(),
                    attachmentImage.getOriginalHeight());

            View mBgOverlayContainer = myHolder.mBgOverlayContainer;
            SimpleDraweeView imageView = myHolder.imageView;
            LoadingProgressViewV2 progressView = myHolder.progressView;
            View blackout = myHolder.blackout;
            View attachmentGif = myHolder.attachmentGif;
            View mMessageArea = myHolder.mMessageArea;
            ViewGroup.LayoutParams lp = mMessageArea.getLayoutParams();
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

            lp.width = widthHeight.getWidth();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = widthHeight.getWidth() - (margin * 2) - (padding * 2);
            layoutParams.height = widthHeight.getHeight();
            imageView.setLegacyVisibilityHandlingEnabled(true);
            imageView.setTag(message.getId());
            ViewCompat.setTransitionName(imageView, message.getId().toString());
            mMessageArea.setLayoutParams(lp);
            imageView.setLayoutParams(layoutParams);

            if (attachmentImage != null) {
                // Prefers the local copy resolved for reading; if that file is missing it uses the
                // remote URL when it is not blank, and the thumbnail URL otherwise.
                String loadUrl = FileUtils.createLocalFileNameFor(attachmentImage, message, FileUtils.IO.READ);
                if (!FileUtils.isFileExists(loadUrl)) {
                    if (StringUtils.isNotBlank(attachmentImage.getUrl())) {
                        loadUrl = attachmentImage.getUrl();
                    } else {
                        loadUrl = attachmentImage.getThumbnailUrl();
                    }
                }

                // Unlike the member branch, a failure here only falls back to the thumbnail and
                // logs the error, leaving the progress state untouched.
                BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {

                    @Override
                    public void onFailure(String id, final Throwable throwable) {
                        super.onFailure(id, throwable);
                        if (throwable instanceof IllegalArgumentException) {
                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(getImageRequestForThumbnail(attachmentImage.getThumbnailUrl()))
                                    .setAutoPlayAnimations(true)
                                    .build();
                            imageView.setController(controller);
                        }
                        logger.error("Image load failure id is " + id, throwable);
                    }
                };

                Uri imageUri = ImageUtil.getUriForString(loadUrl);
                boolean needLoad = myHolder.isNeedLoad(imageUri, message.getStatus());
                // Clears the view to a white placeholder before the new load, so the previous
                // row's image does not show while the new one loads.
                if (needLoad) {
                    imageView.setImageResource(R.color.white);
                    myHolder.setLoadedUrlAndStatus(imageUri, message.getStatus());
                }

                if (needLoad)
                    imageView.setHierarchy(getNewGenericDraweeHierarchy(
                            null, isAnimated));

                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                        .setLowResImageRequest(getImageRequestForThumbnail(attachmentImage.getThumbnailUrl()))
                        .setControllerListener(controllerListener)
                        .setAutoPlayAnimations(true);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .build();
                // An animated image shows only its thumbnail while the message is copied,
                // compressed or uploaded; other statuses load the full request, and static images
                // always do.
                if (isAnimated) {
                    attachmentGif.setVisibility(View.VISIBLE);
                    // while the message is still being prepared or sent, only the thumbnail is shown
                    switch (message.getStatus()) {
                        case COPY_TO_FOLDER:
                        case COMPRESSING:
                        case UPLOADING:
                            controllerBuilder.setUri(attachmentImage.getThumbnailUrl());
                            break;
                        default:
                            controllerBuilder.setImageRequest(request);
                            break;
                    }
                    mMessageArea.setPadding(padding, padding, padding, padding);
                    mBgOverlayContainer.setVisibility(View.VISIBLE);
                } else {
                    controllerBuilder.setImageRequest(request);
                    attachmentGif.setVisibility(View.GONE);
                    mMessageArea.setPadding(padding, padding, padding, padding);
                    mBgOverlayContainer.setVisibility(View.GONE);
                }
                // The controller is replaced only on a change, matching the hierarchy swap above;
                // the margins are still applied on every bind.
                if (needLoad)
                    imageView.setController(controllerBuilder.build());
                ViewGroup parent = (ViewGroup) imageView.getParent();
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                marginLayoutParams.setMargins(margin, margin, margin, margin);
            }

            // The background is applied on every bind, including when the attachment is null.
            setMyMessageBackground(mBgOverlayContainer);
            // Chooses the overlay state from the message status; a message needing manual resend
            // gets state 3 in every branch, and the blackout stays on for all in-flight statuses.
            switch (message.getStatus()) {
                case COPY_TO_FOLDER:
                case COMPRESSING:
                    if (MessageUtils.isNeedManualResend(message)) {
                        progressView.setLoadingState(3);
                    } else {
                        progressView.setLoadingState(1);
                    }
                    updateBlackOutView(blackout, true);
                    break;
                case UPLOADING:
                    if (MessageUtils.isNeedManualResend(message)) {
                        progressView.setLoadingState(3);
                    } else {
                        // Upload progress picks the state: with a maximum of 100, a current value
                        // of 0 gives state 1, 40 gives state 2, and 100 or more gives state 4.
                        Pair<Integer, Integer> uploadState = mMessageManager.getUploadState(message);
                        progressView.setProgress(uploadState.first);
                        progressView.setMax(uploadState.second);
                        if (uploadState.first > 0) {
                            if (uploadState.first >= uploadState.second)
                                progressView.setLoadingState(4);
                            else
                                progressView.setLoadingState(2);
                        } else {
                            progressView.setLoadingState(1);
                        }
                    }
                    updateBlackOutView(blackout, true);
                    break;
                default:
                    // Settled statuses hide the overlay with state -1 and no blackout, unless the
                    // message needs manual resend.
                    if (MessageUtils.isNeedManualResend(message)) {
                        progressView.setLoadingState(3);
                        updateBlackOutView(blackout, true);
                    } else {
                        progressView.setLoadingState(-1);
                        updateBlackOutView(blackout, false);
                    }
                    break;
            }
            // Built from the state chosen just above, so the click action matches what the overlay
            // shows.
            progressView.setOnClickListener(getLoadingListener(message, position, progressView.getLoadingState()));
        }
    }

    /**
     * Clears the blackout when a row is recycled, so a reused holder does not keep the previous
     * message's dimming.
     */
    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof MemberImageViewHolder) {
            updateBlackOutView(((MemberImageViewHolder) holder).blackout, false);
        } else if (holder instanceof MyImageViewHolder) {
            updateBlackOutView(((MyImageViewHolder) holder).blackout, false);
        }
    }

    /**
     * Picks the row type from the isMy flag for image attachments and returns -1 otherwise; unlike
     * isCanHandle(Message), it does not exclude grouped messages.
     */
    @Override
    public int getTypeOf(Message message) {
        if (AttachmentType.IMAGE.equals(message.getAttachmentType())) {
            if (message.getIsMy()) {
                return ChatViewTypes.VIEW_TYPE_MY_IMAGE_MESSAGE;
            } else {
                return ChatViewTypes.VIEW_TYPE_MEMBER_IMAGE_MESSAGE;
            }
        }
        return -1;
    }

    /**
     * Accepts exactly the two view types that createViewHolder can inflate.
     */
    @Override
    public boolean isCanHandle(int viewType) {
        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_MY_IMAGE_MESSAGE:
            case ChatViewTypes.VIEW_TYPE_MEMBER_IMAGE_MESSAGE:
                return true;
            default:
                return false;
        }
    }
}
