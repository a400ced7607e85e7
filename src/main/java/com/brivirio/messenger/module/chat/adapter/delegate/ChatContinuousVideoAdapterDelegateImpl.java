/*
 * Renders chat messages whose video attachment is marked continuous, with one layout for the
 * user's own messages and one for other members'. The downloaded or local file plays inline in a
 * looping, auto-starting player. The adapter routes a message through getTypeOf or isCanHandle,
 * inflates the matching holder with createViewHolder, fills it with bindView and tears it down
 * with onViewRecycled. For incoming messages, bindView chooses between a Fresco thumbnail and a
 * live player from the download state; for outgoing ones it uses local file presence plus the send
 * status. Each holder's player container holds at most one player, because every bind that adds a
 * player first releases and clears the old one, and recycling does the same.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.EasyVideoCallbackAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberContinuousVideoViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyContinuousVideoViewHolder;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ChatContinuousVideoAdapterDelegateImpl extends BaseChatAdapterDelegate {

    /**
     * Queried for the download progress and completion of incoming videos, both while binding and
     * again inside the progress-view click handler at click time.
     */
    private final FileDownloadManager mFileDownloadManager;

    /**
     * Paths keyed by message; putPreview keeps only the first path per message, and lookups rely
     * on Message equality and hash.
     */
    private Map<Message, String> mPreviews = new HashMap<>();

    public ChatContinuousVideoAdapterDelegateImpl(final Context context,
                                                  final ChatAdapter.ChatListener chatListener,
                                                  final StyleUtils styleUtils,
                                                  final SettingsHelper settingsHelper,
                                                  final FileDownloadManager fileDownloadManager,
                                                  final MessageManager messageManager,
                                                  final ShowNameProvider showNameProvider) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
        mFileDownloadManager = fileDownloadManager;
    }

    /**
     * Returns null for any view type other than the two continuous-video types, so callers should
     * check isCanHandle(int) first. Both layouts are inflated with attachToRoot false because
     * RecyclerView attaches item views itself.
     */
    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        ChatViewHolder viewHolder = null;
        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_MY_CONTINUOUS_VIDEO_MESSAGE: {
                View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_continuous_video_message, parent, false);
                viewHolder = new MyContinuousVideoViewHolder(contentView);
                break;
            }
            case ChatViewTypes.VIEW_TYPE_MEMBER_CONTINUOUS_VIDEO_MESSAGE: {
                View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_member_continuous_video_message, parent, false);
                viewHolder = new MemberContinuousVideoViewHolder(contentView);
                break;
            }
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public boolean isCanHandle(Message message) {
        // A VIDEO message whose attachment can't be read is left to the plain video delegate.
        return getTypeOf(message) != -1;
    }

    /**
     * Matches exact classes, not subclasses: a subclass of either holder is rejected here,
     * although bindView's instanceof checks would still accept it.
     */
    @Override
    public boolean isCanHandle(ChatViewHolder viewHolder) {
        return viewHolder.getClass().equals(MyContinuousVideoViewHolder.class) || viewHolder.getClass().equals(MemberContinuousVideoViewHolder.class);
    }

    @Override
    public void bindView(final Message message, ChatViewHolder baseViewHolder, final int position) {
        super.bindView(message, baseViewHolder, position);

        if (baseViewHolder instanceof MemberContinuousVideoViewHolder) {
            final MemberContinuousVideoViewHolder viewHolder = (MemberContinuousVideoViewHolder) baseViewHolder;
            final LoadingProgressViewV2 progressView = viewHolder.progressView;
            final ImageView stateIconView = viewHolder.stateIconView;
            final TextView infoStringView = viewHolder.infoStringView;
            final SimpleDraweeView imageView = viewHolder.imageView;
            final View blackout = viewHolder.blackout;

            // The extracted attachment is cast straight to AttachmentVideo. If it is null, the
            // thumbnail, labels and state are left as the recycled holder had them, and only the
            // click listener further down is set.
            AttachmentVideo video = (AttachmentVideo) MessageUtils.extractAttachment(message);
            if (video != null) {
                String thumbnailUrl = video.getThumbnailUrl();

                // Duration is the default label. It stays while a download runs or a resend is
                // needed, is cleared once the file is complete, and is replaced by the file size
                // when no download has started.
                infoStringView.setText(MediaUtil.getStringDuration(video.getLength()));

                if (mFileDownloadManager.isInProgress(message)) {
                    stateIconView.setVisibility(View.GONE);

                    // first goes to progress and second to max. For example, (0, 4096) gives
                    // loading state 1 and (1024, 4096) gives state 2, so any received byte
                    // switches the state.
                    Pair<Integer, Integer> downloadState = mFileDownloadManager.getDownloadState(message);
                    progressView.setMax(downloadState.second);
                    progressView.setProgress(downloadState.first);
                    if (downloadState.first > 0) {
                        progressView.setLoadingState(2);
                    } else {
                        progressView.setLoadingState(1);
                    }

                    updateBlackOutView(blackout, true);
                } else if (mFileDownloadManager.isCompleted(video, message)) {
                    infoStringView.setText(null);

                    progressView.setLoadingState(-1);

                    stateIconView.setImageResource(R.drawable.ic_video_play_vector);
                    stateIconView.setVisibility(View.VISIBLE);
                    stateIconView.setOnClickListener(getAttachClickListener(message, viewHolder, position));

                    updateBlackOutView(blackout, false);

                    String localFileName_read = FileUtils.createLocalFileNameFor(video, message, FileUtils.IO.READ);
                    // Inflated with attachToRoot false and then added by hand. Any player from an
                    // earlier bind is released first. onViewRecycled destroys it and removes it.
                    releasePlayer(viewHolder.mPlayerContainer);
                    viewHolder.mPlayerContainer.removeAllViews();
                    View child = LayoutInflater.from(mContext).inflate(R.layout.content_player, viewHolder.mPlayerContainer, false);
                    EasyVideoPlayer player = child.findViewById(R.id.player);
                    player.setCallback(new EasyVideoCallbackAdapter());
                    player.setSource(Uri.fromFile(new File(localFileName_read)));
                    // Auto-start plus loop keeps the clip playing while it is bound. With manual
                    // destroy set, this class ends the player by calling destroy in releasePlayer,
                    // on rebind and on recycle.
                    player.setAutoPlay(true);
                    player.setLoop(true);
                    player.setManualDestroy(true);
                    viewHolder.mPlayerContainer.addView(child);
                } else {
                    // Not downloaded yet: a message needing manual resend gets state 3 and the
                    // blackout; otherwise it gets state 0, the file size as its label and no
                    // blackout.
                    if (MessageUtils.isNeedManualResend(message)) {
                        progressView.setLoadingState(3);
                        stateIconView.setVisibility(View.GONE);

                        updateBlackOutView(blackout, true);
                    } else {
                        progressView.setLoadingState(0);
                        stateIconView.setVisibility(View.GONE);
                        infoStringView.setText(FileUtils.formatFileSize(video.getSize()));

                        updateBlackOutView(blackout, false);
                    }
                }

                progressView.setOnClickListener(getLoadingListener(message, position, progressView.getLoadingState()));

                // The hierarchy is rebuilt on every bind before a new controller loads the
                // thumbnail URI, so a recycled view starts from fresh image settings.
                imageView.setHierarchy(getNewGenericDraweeHierarchy(null, false));
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(ImageUtil.getUriForString(thumbnailUrl))
                        .build();
                imageView.setController(controller);
            }

            // The outcome is decided at click time, not bind time. While a download is running the
            // tap cancels it through the chat listener; otherwise it acts like tapping the
            // attachment. This listener is set even when the attachment could not be read.
            viewHolder.progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFileDownloadManager.isInProgress(message)) {
                        mChatListener.onCancelMessageLoadClick(message);
                    } else {
                        getAttachClickListener(message, viewHolder, position).onClick(v);
                    }
                }
            });
        } else if (baseViewHolder instanceof MyContinuousVideoViewHolder) {
            final MyContinuousVideoViewHolder myContinuousVideoViewHolder = (MyContinuousVideoViewHolder) baseViewHolder;

            // Outgoing branch: an existing local copy plays inline only once the message has left
            // the copy, compress and upload statuses. During those statuses, or when no local file
            // exists, the remote thumbnail is shown instead.
            AttachmentVideo video = (AttachmentVideo) MessageUtils.extractAttachment(message);

            if (video != null) {
                String localFileName_read = FileUtils.createLocalFileNameFor(video, message, FileUtils.IO.READ);

                if (FileUtils.isFileExists(localFileName_read)) {
                    switch (message.getStatus()) {
                        case COPY_TO_FOLDER:
                        case COMPRESSING:
                        case UPLOADING:
                            myContinuousVideoViewHolder.imageView.setHierarchy(getNewGenericDraweeHierarchy(null, false));
                            final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setUri(ImageUtil.getUriForString(video.getThumbnailUrl()))
                                    .build();
                            myContinuousVideoViewHolder.imageView.setController(controller);
                            break;
                        default:
                            releasePlayer(myContinuousVideoViewHolder.mPlayerContainer);
                            myContinuousVideoViewHolder.mPlayerContainer.removeAllViews();
                            View child = LayoutInflater.from(mContext).inflate(R.layout.content_player, myContinuousVideoViewHolder.mPlayerContainer, false);
                            EasyVideoPlayer player = child.findViewById(R.id.player);
                            player.setCallback(new EasyVideoCallbackAdapter());
                            player.setSource(Uri.fromFile(new File(localFileName_read)));
                            player.setAutoPlay(true);
                            player.setLoop(true);
                            player.setManualDestroy(true);
                            myContinuousVideoViewHolder.mPlayerContainer.addView(child);
                            break;
                    }
                } else {
                    myContinuousVideoViewHolder.imageView.setHierarchy(getNewGenericDraweeHierarchy(null, false));
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(ImageUtil.getUriForString(video.getThumbnailUrl()))
                            .build();
                    myContinuousVideoViewHolder.imageView.setController(controller);
                }
            }

            // The state icon starts hidden for every status and is shown only in the default,
            // non-resend case below.
            final View blackout = myContinuousVideoViewHolder.blackout;
            final LoadingProgressViewV2 progressView = myContinuousVideoViewHolder.progressView;
            myContinuousVideoViewHolder.stateIconView.setVisibility(View.GONE);

            // Status drives the progress view. Copy and compress show state 1 unless a resend is
            // needed, upload shows measured progress, and any other status is treated as already
            // sent.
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
                        // Upload pair traced: (0, 100) gives state 1, (40, 100) gives state 2, and
                        // (100, 100) or any value past the max gives state 4. The blackout stays
                        // on throughout the upload.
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

                    updateBlackOutView(blackout, true);
                    break;
                default:
                    // A message needing resend gets state 3 with the icon INVISIBLE rather than
                    // GONE, so it keeps its space. Otherwise the play icon opens the attachment
                    // and the blackout is cleared.
                    if (MessageUtils.isNeedManualResend(message)) {
                        progressView.setLoadingState(3);
                        myContinuousVideoViewHolder.stateIconView.setVisibility(View.INVISIBLE);
                        updateBlackOutView(blackout, true);
                    } else {
                        progressView.setLoadingState(-1);

                        myContinuousVideoViewHolder.stateIconView.setOnClickListener(getAttachClickListener(message, myContinuousVideoViewHolder, position));
                        myContinuousVideoViewHolder.stateIconView.setImageResource(R.drawable.ic_video_play_vector);
                        myContinuousVideoViewHolder.stateIconView.setVisibility(View.VISIBLE);

                        updateBlackOutView(blackout, false);
                    }
                    break;
            }
            // Reads the state chosen in the switch above, so this must run after it.
            progressView.setOnClickListener(getLoadingListener(message, position, progressView.getLoadingState()));

            setMyMessageBackground(myContinuousVideoViewHolder.mBgOverlayContainer);
        }

    }

    /**
     * Clears the blackout and destroys any inline player before removing it, so a reused holder
     * starts with no running player and no overlay. removeAllViewsInLayout removes the children
     * without requesting a new layout pass.
     */
    @Override
    public void onViewRecycled(ChatViewHolder baseViewHolder) {
        super.onViewRecycled(baseViewHolder);
        if (baseViewHolder instanceof MemberContinuousVideoViewHolder) {
            MemberContinuousVideoViewHolder viewHolder = (MemberContinuousVideoViewHolder) baseViewHolder;
            updateBlackOutView(viewHolder.blackout, false);
            releasePlayer(viewHolder.mPlayerContainer);
            viewHolder.mPlayerContainer.removeAllViewsInLayout();
        } else if (baseViewHolder instanceof MyContinuousVideoViewHolder) {

            MyContinuousVideoViewHolder viewHolder = (MyContinuousVideoViewHolder) baseViewHolder;
            updateBlackOutView(viewHolder.blackout, false);

            releasePlayer(viewHolder.mPlayerContainer);
            viewHolder.mPlayerContainer.removeAllViewsInLayout();
        }
    }

    /**
     * Looks only at index 0, where bindView adds its single child after clearing. An empty
     * container is a no-op. The child is destroyed only when it is itself an EasyVideoPlayer; any
     * other child is logged as an error and left as is.
     */
    private void releasePlayer(ViewGroup viewGroup) {
        View mChild = viewGroup.getChildAt(0);
        if (mChild == null) {
            return;
        }

        if (!(mChild instanceof EasyVideoPlayer)) {
            logger.error("releasePlayer wtf, child is {}", mChild);
            return;
        }
        EasyVideoPlayer myEasyVideoPlayer = (EasyVideoPlayer) mChild;
        myEasyVideoPlayer.destroy();
    }

    /**
     * Returns -1 unless the attachment type is VIDEO, the attachment can be extracted and it is
     * marked continuous. For example, a continuous video sent by this user maps to the own type
     * and a non-continuous one to -1. Checking the type first means extraction runs only for VIDEO
     * messages.
     */
    @Override
    public int getTypeOf(Message message) {
        int type = -1;
        AttachmentVideo attachmentVideo = AttachmentType.VIDEO.equals(message.getAttachmentType()) ? (AttachmentVideo) MessageUtils.extractAttachment(message) : null;
        if (attachmentVideo != null && attachmentVideo.isContinuous()) {
            type = message.getIsMy() ? ChatViewTypes.VIEW_TYPE_MY_CONTINUOUS_VIDEO_MESSAGE : ChatViewTypes.VIEW_TYPE_MEMBER_CONTINUOUS_VIDEO_MESSAGE;
        }
        return type;
    }

    /**
     * Keeps the first path stored for a message. Later calls with an equal Message are ignored,
     * even when they carry a different path.
     */
    private void putPreview(Message message, String path) {
        if (mPreviews.containsKey(message)) {
            return;
        }
        mPreviews.put(message, path);
    }

    /**
     * Must stay in step with getTypeOf and createViewHolder, since these two are the types that
     * this delegate produces and inflates.
     */
    @Override
    public boolean isCanHandle(int viewType) {
        return viewType == ChatViewTypes.VIEW_TYPE_MY_CONTINUOUS_VIDEO_MESSAGE || viewType == ChatViewTypes.VIEW_TYPE_MEMBER_CONTINUOUS_VIDEO_MESSAGE;
    }

}
