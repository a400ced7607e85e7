/*
 * Renders chat rows for video messages, choosing an incoming (member) or outgoing (my) layout.
 * getTypeOf maps a video message to one of two view types, createViewHolder inflates the matching
 * layout, and the isCanHandle overloads let the adapter route messages, view types and holders
 * here. bindView sizes the bubble from the attachment's original dimensions, loads a thumbnail
 * through Fresco, and sets the progress view's loading state. Incoming rows take that state from
 * the download manager; outgoing rows take it from the message status and upload progress.
 * onViewRecycled clears the blackout overlay so it does not carry over to another message.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberVideoViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyVideoViewHolder;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

public class ChatVideoAdapterDelegateImpl extends BaseChatAdapterDelegate {

    /**
     * Queried during bind for incoming download progress and completion, and again inside the
     * incoming progress click listener at click time.
     */
    private final FileDownloadManager mFileDownloadManager;

    /**
     * Preview URL per message for outgoing rows; putPreview only fills a missing entry, so the URL
     * recorded at the first bind is the one shown on every later bind of that message.
     */
    private Map<Message, String> mPreviews = new HashMap<>();
    /**
     * Top padding of the bubble nine-patch, read once in the constructor and reused as the inset
     * on both the left and right of the video image.
     */
    private int mDefaultPadding;

    public ChatVideoAdapterDelegateImpl(Context context,
                                        ChatAdapter.ChatListener chatListener,
                                        StyleUtils styleUtils,
                                        SettingsHelper settingsHelper,
                                        FileDownloadManager fileDownloadManager,
                                        MessageManager messageManager,
                                        ShowNameProvider showNameProvider) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
        this.mFileDownloadManager = fileDownloadManager;

        // The cast requires bg_chat_message to be a nine-patch. Only padding.top is kept; if it
        // were 8px, the image would be narrowed by 16px in bindView.
        NinePatchDrawable npd = (NinePatchDrawable) ContextCompat.getDrawable(mContext, R.drawable.bg_chat_message);
        Rect padding = new Rect();
        npd.getPadding(padding);
        mDefaultPadding = padding.top;
    }

    /**
     * Returns null for any view type other than the two video types, so the adapter should call
     * this only for types accepted by isCanHandle(int).
     */
    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        ChatViewHolder vh;
        View v;

        switch (viewType) {

            case ChatViewTypes.VIEW_TYPE_MY_VIDEO_MESSAGE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_video_message, parent, false);
                vh = new MyVideoViewHolder(v);
                break;

            case ChatViewTypes.VIEW_TYPE_MEMBER_VIDEO_MESSAGE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_member_video_message, parent, false);
                vh = new MemberVideoViewHolder(v);
                break;

            default:
                vh = null;
                break;
        }

        return vh;
    }

    @Override
    public boolean isCanHandle(Message message) {
        // A video message is accepted when its attachment cannot be extracted (null) or is not
        // continuous; continuous videos are rejected and non-video messages never match.
        if (AttachmentType.VIDEO.equals(message.getAttachmentType())) {
            AttachmentVideo attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);
            return attachmentVideo == null || !attachmentVideo.isContinuous();
        } else {
            return false;
        }
    }

    @Override
    public boolean isCanHandle(ChatViewHolder chatViewHolder) {
        return chatViewHolder.getClass().equals(MyVideoViewHolder.class) ||
                chatViewHolder.getClass().equals(MemberVideoViewHolder.class);
    }

    @Override
    public void bindView(final Message message, final ChatViewHolder chatViewHolder, final int position) {
        // The base class binds the shared parts of the row first; the branches below then handle
        // only the video-specific views.
        super.bindView(message, chatViewHolder, position);
        if (chatViewHolder instanceof MemberVideoViewHolder) {
            final MemberVideoViewHolder memberVideoViewHolder = (MemberVideoViewHolder) chatViewHolder;
            AttachmentVideo attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);
            // getCalculatedSize turns the video's original dimensions into the bubble size used
            // for both the message area and the image.
            ViewSize calculatedSize = getCalculatedSize(attachmentVideo.getOriginalWidth(), attachmentVideo.getOriginalHeight());

            View mMessageArea = memberVideoViewHolder.mMessageArea;
            LoadingProgressViewV2 progressView = memberVideoViewHolder.progressView;
            ImageView stateIconView = memberVideoViewHolder.stateIconView;
            TextView infoStringView = memberVideoViewHolder.infoStringView;
            SimpleDraweeView imageView = memberVideoViewHolder.imageView;
            View blackout = memberVideoViewHolder.blackout;
            TextView attachmentLength = memberVideoViewHolder.attachmentLength;

            int padding = mDefaultPadding;
            int imageWidth, imageHeight, leftRightPads;
            imageWidth = calculatedSize.getWidth();
            imageHeight = calculatedSize.getHeight();
            // The message area takes the full calculated width with wrap-content height, while the
            // image loses the padding on both sides but keeps the full height. For a 300x200 size
            // and 10px padding, the area is 300 wide and the image is 280x200.
            leftRightPads = padding * 2;

            ViewGroup.LayoutParams messageAreaLayoutParams = mMessageArea.getLayoutParams();
            ViewGroup.LayoutParams imageViewLayoutParams = imageView.getLayoutParams();
            messageAreaLayoutParams.width = calculatedSize.getWidth();
            messageAreaLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageViewLayoutParams.width = imageWidth - leftRightPads;
            imageViewLayoutParams.height = imageHeight;
            imageView.setLegacyVisibilityHandlingEnabled(true);

            // Both the tag and the transition name come from the message id, which ties this image
            // view to its message.
            imageView.setTag(message.getId());
            ViewCompat.setTransitionName(imageView, message.getId().toString());

            mMessageArea.setLayoutParams(messageAreaLayoutParams);
            imageView.setLayoutParams(imageViewLayoutParams);
            if (attachmentVideo != null) {
                attachmentLength.setText(FileUtils.formatFileSize(attachmentVideo.getSize()));
                String previewUrl = attachmentVideo.getThumbnailUrl();

                // The duration is shown by default; the not-downloaded branch below overwrites it
                // with the file size.
                infoStringView.setText(MediaUtil.getStringDuration(attachmentVideo.getLength()));
                // The branches are checked in order: download in progress, download completed,
                // manual resend needed, and otherwise not yet downloaded.
                if (mFileDownloadManager.isInProgress(message)) {
                    stateIconView.setVisibility(View.GONE);
                    // state.first is the progress and state.second the maximum; the maximum is set
                    // before the progress.
                    Pair<Integer, Integer> state = mFileDownloadManager.getDownloadState(message);
                    progressView.setMax(state.second);
                    progressView.setProgress(state.first);

                    // Loading state 2 is used once any progress has been reported, and 1 while
                    // progress is still zero.
                    if (state.first > 0) {
                        progressView.setLoadingState(2);
                    } else {
                        progressView.setLoadingState(1);
                    }
                    updateBlackOutView(blackout, true);

                } else if (mFileDownloadManager.isCompleted(attachmentVideo, message)) {
                    // Only a completed download shows the play icon, and its click opens the
                    // attachment.
                    progressView.setLoadingState(-1);
                    stateIconView.setImageResource(R.drawable.ic_video_play_vector);
                    stateIconView.setVisibility(View.VISIBLE);
                    stateIconView.setOnClickListener(getAttachClickListener(message, memberVideoViewHolder, position));
                    updateBlackOutView(blackout, false);
                } else if (MessageUtils.isNeedManualResend(message)) {
                    progressView.setLoadingState(3);
                    stateIconView.setVisibility(View.GONE);
                    updateBlackOutView(blackout, true);
                } else {
                    progressView.setLoadingState(0);
                    stateIconView.setVisibility(View.GONE);
                    // A video that has not been downloaded shows its file size here instead of its
                    // duration.
                    infoStringView.setText(FileUtils.formatFileSize(attachmentVideo.getSize()));
                    updateBlackOutView(blackout, false);
                }

                progressView.setOnClickListener((getLoadingListener(message, position, progressView.getLoadingState())));

                // A fresh hierarchy is set on each bind before the controller, so placeholders
                // from the holder's previous message do not linger.
                imageView.setHierarchy(getNewGenericDraweeHierarchy(null, false));
                imageView.setController(Fresco.newDraweeControllerBuilder()
                        .setUri(ImageUtil.getUriForString(previewUrl))
                        .build());
            }
            // The choice is made at click time: a download still running is cancelled through the
            // chat listener, otherwise the attachment click listener runs.
            progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFileDownloadManager.isInProgress(message)) {
                        mChatListener.onCancelMessageLoadClick(message);
                    } else {
                        View.OnClickListener listener = getAttachClickListener(message, memberVideoViewHolder, position);
                        listener.onClick(v);
                    }
                }
            });

        } else if (chatViewHolder instanceof MyVideoViewHolder) {
            final MyVideoViewHolder myVideoViewHolder = (MyVideoViewHolder) chatViewHolder;

            AttachmentVideo attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);
            ViewSize calculatedSize = getCalculatedSize(attachmentVideo.getOriginalWidth(), attachmentVideo.getOriginalHeight());

            View mMessageArea = myVideoViewHolder.mMessageArea;
            SimpleDraweeView imageView = myVideoViewHolder.imageView;
            TextView attachmentLength = myVideoViewHolder.attachmentLength;
            TextView infoStringView = myVideoViewHolder.infoStringView;
            ImageView stateIconView = myVideoViewHolder.stateIconView;
            View blackout = myVideoViewHolder.blackout;
            LoadingProgressViewV2 progressView = myVideoViewHolder.progressView;

            int padding = mDefaultPadding;
            int imageWidth, imageHeight, leftRightPads;
            imageWidth = calculatedSize.getWidth();
            imageHeight = calculatedSize.getHeight();
            leftRightPads = padding * 2;

            ViewGroup.LayoutParams messageAreaLayoutParams = mMessageArea.getLayoutParams();
            ViewGroup.LayoutParams imageViewLayoutParams = imageView.getLayoutParams();

            messageAreaLayoutParams.width = calculatedSize.getWidth();
            messageAreaLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageViewLayoutParams.width = imageWidth - leftRightPads;
            imageViewLayoutParams.height = imageHeight;
            imageView.setLegacyVisibilityHandlingEnabled(true);

            imageView.setTag(message.getId());
            ViewCompat.setTransitionName(imageView, message.getId().toString());

            mMessageArea.setLayoutParams(messageAreaLayoutParams);
            imageView.setLayoutParams(imageViewLayoutParams);

            if (attachmentVideo != null) {
                // A size of -1 hides the size label, although the text is still set.
                boolean isFileSizeUnknown = attachmentVideo.getSize() == -1;

                attachmentLength.setText(FileUtils.formatFileSize(attachmentVideo.getSize()));
                attachmentLength.setVisibility(isFileSizeUnknown ? View.GONE : View.VISIBLE);

                // The video's own URL is used as the preview when there is no thumbnail URL.
                String previewUrl = attachmentVideo.getThumbnailUrl() != null ? attachmentVideo.getThumbnailUrl() : attachmentVideo.getUrl();
                // The controller below reads from mPreviews rather than from previewUrl, so an
                // earlier cached URL takes precedence over the current one.
                putPreview(message, previewUrl);

                imageView.setHierarchy(getNewGenericDraweeHierarchy(null, false));
                imageView.setController(Fresco.newDraweeControllerBuilder()
                        .setUri(ImageUtil.getUriForString(mPreviews.get(message)))
                        .build());

                infoStringView.setText(MediaUtil.getStringDuration(attachmentVideo.getLength()));
                infoStringView.setVisibility(View.VISIBLE);
            }
            // The state icon starts hidden; only the default branch without a resend shows it.
            stateIconView.setVisibility(View.GONE);
            // COPY_TO_FOLDER and COMPRESSING share a branch, UPLOADING reports upload progress,
            // and every other status is treated as finished unless a manual resend is needed.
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
                        // Upload progress of 0/100 gives state 1, 50/100 gives 2, and 100/100 (or
                        // more) gives 4.
                        Pair<Integer, Integer> state = mMessageManager.getUploadState(message);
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
                    updateBlackOutView(blackout, true);
                    break;
                default:
                    if (MessageUtils.isNeedManualResend(message)) {
                        progressView.setLoadingState(3);
                        // INVISIBLE keeps the icon's layout space, unlike the GONE set above.
                        stateIconView.setVisibility(View.INVISIBLE);
                        updateBlackOutView(blackout, true);
                    } else {
                        progressView.setLoadingState(-1);
                        stateIconView.setOnClickListener(getAttachClickListener(message, myVideoViewHolder, position));
                        stateIconView.setImageResource(R.drawable.ic_video_play_vector);
                        stateIconView.setVisibility(View.VISIBLE);
                        updateBlackOutView(blackout, false);
                    }
                    break;
            }
            // The listener is built after the switch so that it receives the loading state just
            // chosen.
            progressView.setOnClickListener((getLoadingListener(message, position, progressView.getLoadingState())));
        }
    }

    /**
     * The blackout overlay is reset so a reused holder starts without it, whatever state its
     * previous message had.
     */
    @Override
    public void onViewRecycled(ChatViewHolder chatViewHolder) {
        super.onViewRecycled(chatViewHolder);
        if (chatViewHolder instanceof MemberVideoViewHolder) {
            updateBlackOutView(((MemberVideoViewHolder) chatViewHolder).blackout, false);
        } else if (chatViewHolder instanceof MyVideoViewHolder) {
            updateBlackOutView(((MyVideoViewHolder) chatViewHolder).blackout, false);
        }
    }

    @Override
    public int getTypeOf(Message message) {
        if (AttachmentType.VIDEO.equals(message.getAttachmentType())) {
            return message.getIsMy()
                    ? ChatViewTypes.VIEW_TYPE_MY_VIDEO_MESSAGE
                    : ChatViewTypes.VIEW_TYPE_MEMBER_VIDEO_MESSAGE;
        }
        return RecyclerView.INVALID_TYPE;
    }

    private void putPreview(Message message, String previewUrl) {
        // The first URL stored for a message is kept, and later calls for the same message are
        // ignored.
        if (!mPreviews.containsKey(message)) {
            mPreviews.put(message, previewUrl);
        }
    }

    @Override
    public boolean isCanHandle(int viewType) {
        return viewType == ChatViewTypes.VIEW_TYPE_MY_VIDEO_MESSAGE || viewType == ChatViewTypes.VIEW_TYPE_MEMBER_VIDEO_MESSAGE;
    }
}
