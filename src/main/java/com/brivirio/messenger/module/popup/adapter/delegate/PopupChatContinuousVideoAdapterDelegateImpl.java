/*
 * Binds video messages whose attachment is marked continuous into a dedicated popup row. The
 * download manager's state picks one of four branches. An active download shows progress. A
 * completed download builds an autoplaying, looping player on the local file. A message needing
 * manual resend shows the resend state. Otherwise the file size is shown. When the attachment
 * parses, its thumbnail is loaded through Fresco. onViewRecycled clears the blackout and the
 * player views so a reused row starts without them.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberContinuousVideoViewHolder;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

@SuppressWarnings("unchecked")
public class PopupChatContinuousVideoAdapterDelegateImpl extends BasePopupChatAdapterDelegate {

    /**
     * Used both at bind time and inside the click listener to check download progress and
     * completion.
     */
    private final FileDownloadManager mFileDownloadManager;

    public PopupChatContinuousVideoAdapterDelegateImpl(Context context, ChatAdapter.ChatListener listener, StyleUtils styleUtils,
                                                       SettingsHelper settingsHelper, MessageManager messageManager,
                                                       FileDownloadManager fileDownloadManager, ShowNameProvider showNameProvider) {
        super(context, styleUtils, settingsHelper, listener, showNameProvider, messageManager);
        mFileDownloadManager = fileDownloadManager;
    }

    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popup_chat_member_continuous_video_message, parent, false);
        return new PopupMemberContinuousVideoViewHolder(view);
    }

    @Override
    public boolean isCanHandle(Message message) {
        // Only a parsed, non-null video attachment with isContinuous set qualifies. getTypeOf
        // applies the same test.
        if (AttachmentType.VIDEO.equals(message.getAttachmentType())){
            AttachmentVideo attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);
            return attachmentVideo != null && attachmentVideo.isContinuous();
        }
        return false;
    }

    @Override
    public boolean isCanHandle(PopupChatViewHolder holder) {
        // An exact class match, unlike instanceof, so a subclass of this holder is rejected.
        return holder.getClass().equals(PopupMemberContinuousVideoViewHolder.class);
    }


    @Override
    public void bindView(Message message, PopupChatViewHolder holder, int position) {
        super.bindView(message, holder, position);

        if (holder instanceof PopupMemberContinuousVideoViewHolder){
            PopupMemberContinuousVideoViewHolder viewHolder = (PopupMemberContinuousVideoViewHolder) holder;

            LoadingProgressViewV2 progressView = viewHolder.progressView;
            ImageView stateIconView = viewHolder.stateIconView;
            TextView infoStringView = viewHolder.infoStringView;

            SimpleDraweeView imageView = viewHolder.imageView;

            View blackout = viewHolder.blackout;

            AttachmentVideo attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);

            // When the attachment does not parse, none of the state views are touched and they
            // keep what the layout or a previous bind set.
            if (attachmentVideo != null) {
                String thumbnail = attachmentVideo.getThumbnailUrl();

                // The duration is the default text. The completed branch clears it and the idle
                // branch replaces it with the file size.
                infoStringView.setText(MediaUtil.getStringDuration(attachmentVideo.getLength()));

                if (mFileDownloadManager.isInProgress(message)) {
                    stateIconView.setVisibility(View.GONE);
                    // The pair is (progress, max). For example, (0, 8000) gives state 1 and (3000,
                    // 8000) gives state 2.
                    Pair<Integer, Integer> pair = mFileDownloadManager.getDownloadState(message);

                    progressView.setMax(pair.second);
                    progressView.setProgress(pair.first);

                    if (pair.first > 0) progressView.setLoadingState(2);
                    else progressView.setLoadingState(1);
                    updateBlackOutView(blackout, true);
                } else if (mFileDownloadManager.isCompleted(message)) {
                    infoStringView.setText(null);
                    progressView.setLoadingState(-1);
                    stateIconView.setImageResource(R.drawable.ic_video_play_vector);
                    stateIconView.setVisibility(View.VISIBLE);
                    // Tapping the play icon acts as an attachment click for this holder.
                    stateIconView.setOnClickListener(getAttachClickListener(message, viewHolder, position));
                    updateBlackOutView(blackout, false);

                    // Path of the downloaded file for reading, which the player below uses as its
                    // source.
                    String localPath = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);

                    // Inflated against the container for layout params but attached only by the
                    // addView below. Player views from an earlier bind are removed first.
                    viewHolder.mPlayerContainer.removeAllViews();
                    View content = LayoutInflater.from(mContext)
                            .inflate(R.layout.content_player, viewHolder.mPlayerContainer, false);

                    EasyVideoPlayer player = (EasyVideoPlayer) content.findViewById(R.id.player);
                    // The player is given a callback adapter, so it always has one when its source
                    // is set below.
                    player.setCallback(new EasyVideoCallbackAdapter());


                    // With autoplay and loop set, the video plays without a tap and starts again
                    // when it ends.
                    player.setSource(Uri.fromFile(new File(localPath)));
                    player.setAutoPlay(true);
                    player.setLoop(true);

                    viewHolder.mPlayerContainer.addView(content);

                } else if (MessageUtils.isNeedManualResend(message)) {
                    // A file that is neither downloading nor complete but needs a manual resend
                    // gets state 3 and no play icon.
                    progressView.setLoadingState(3);
                    stateIconView.setVisibility(View.GONE);
                    updateBlackOutView(blackout, true);
                } else {
                    // The idle state shows the formatted file size in place of the duration.
                    progressView.setLoadingState(0);
                    stateIconView.setVisibility(View.GONE);

                    String sizeString = FileUtils.formatFileSize(attachmentVideo.getSize());

                    infoStringView.setText(sizeString);

                    updateBlackOutView(blackout, false);
                }

                // Reads the state that the branch above just set.
                progressView.setOnClickListener(getLoadingListener(message, position, progressView.getLoadingState()));

                // The row's color is used as the placeholder while Fresco fetches the thumbnail.
                imageView.setHierarchy(getGenericDraweeHierarchy(new ColorDrawable(holder.color), false));
                imageView.setController(Fresco.newDraweeControllerBuilder().setUri(ImageUtil.getUriForString(thumbnail)).build());
            }

            // Installed after the state block, so this is the progress view's click handling on
            // every bind, including when the attachment did not parse.
            viewHolder.progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Progress is checked when the tap happens, not at bind time. A tap during a
                    // download cancels it, and any other tap is treated as an attachment click.
                    if (mFileDownloadManager.isInProgress(message)){
                        mChatListener.onCancelMessageLoadClick(message);
                    } else {
                        getAttachClickListener(message, viewHolder, position).onClick(view);
                    }
                }
            });

        }

    }



    @Override
    public void onViewRecycled(PopupChatViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof PopupMemberContinuousVideoViewHolder)
        {
            PopupMemberContinuousVideoViewHolder viewHolder = (PopupMemberContinuousVideoViewHolder) holder;
            updateBlackOutView(viewHolder.blackout, false);
            viewHolder.mPlayerContainer.removeAllViewsInLayout();
        }
    }

    @Override
    public int getTypeOf(Message message) {
        // Uses the same continuous-video test as isCanHandle(Message). Other messages give -1.
        if (AttachmentType.VIDEO.equals(message.getAttachmentType())){
            AttachmentVideo attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);
            if (attachmentVideo != null && attachmentVideo.isContinuous()) return PopupViewTypes.VIEW_TYPE_MEMBER_CONTINUOUS_VIDEO_MESSAGE;
        }
        return -1;
    }

    @Override
    public boolean isCanHandle(int viewType) {
        // Matches the only type that getTypeOf returns.
        return viewType == PopupViewTypes.VIEW_TYPE_MEMBER_CONTINUOUS_VIDEO_MESSAGE;
    }

}
