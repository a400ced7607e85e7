/*
 * Binds video-attachment messages in the popup chat list to a media row. isCanHandle and getTypeOf
 * pick out video messages and the matching holder, createViewHolder inflates the row, and bindView
 * fills it. After the base class binds the shared parts, bindView asks the FileDownloadManager
 * whether the message is downloading, downloaded, needs a manual resend, or none of these. It then
 * sets the progress view, play icon, info text and blackout overlay to match, and loads the
 * thumbnail through Fresco. onViewRecycled clears the blackout so a reused row starts without it.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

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
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberVideoMessageViewHolder;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

public class PopupChatVideoAdapterDelegateImpl extends BasePopupChatAdapterDelegate {


    /**
     * Source of per-message download state. It is queried on every bind and again on every
     * progress-view click, so the click acts on the state at click time, not at bind time.
     */
    private final FileDownloadManager mFileDownloadManager;

    public PopupChatVideoAdapterDelegateImpl(Context context,
                                        ChatAdapter.ChatListener onChatListener,
                                        StyleUtils styleUtils,
                                        SettingsHelper settingsHelper,
                                        MessageManager messageManager,
                                        FileDownloadManager fileDownloadManager,
                                        ShowNameProvider showNameProvider) {
        super(context, styleUtils, settingsHelper, onChatListener, showNameProvider, messageManager);
        this.mFileDownloadManager = fileDownloadManager;
    }

    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new PopupMemberVideoMessageViewHolder(
                layoutInflater.inflate(R.layout.list_item_popup_chat_member_video_message, parent, false)
        );
    }
    @Override
    public boolean isCanHandle(Message message) {
        // Only VIDEO messages qualify. Among them, a null attachment or a non-continuous one is
        // accepted and a continuous one is refused: a VIDEO message whose attachment reports
        // isContinuous() true returns false.
        if(AttachmentType.VIDEO.equals(message.getAttachmentType())) {
            AttachmentVideo attach = (AttachmentVideo) MessageUtils.extractAttachment(message);
            return attach == null || !attach.isContinuous();
        }
        return false;
    }
    @Override
    public boolean isCanHandle(PopupChatViewHolder holder) {
        // This matches the exact class, so a subclass such as PopupMemberContinuousVideoViewHolder
        // is not accepted here, even though it extends the video holder.
        return holder.getClass().equals(PopupMemberVideoMessageViewHolder.class);
    }

    @Override
    public void bindView(final Message message, PopupChatViewHolder holder, final int position) {
        // The base binding runs first; the video-specific state below then sets the shared media
        // views.
        super.bindView(message, holder, position);

        // instanceof also admits subclasses of the video holder, unlike the exact-class check in
        // isCanHandle(holder).
        if(holder instanceof PopupMemberVideoMessageViewHolder) {
            final PopupMemberVideoMessageViewHolder memberVideoViewHolder = (PopupMemberVideoMessageViewHolder)holder;
            final LoadingProgressViewV2 progressView = memberVideoViewHolder.progressView;
            final ImageView stateIconView = memberVideoViewHolder.stateIconView;
            final TextView infoStringView = memberVideoViewHolder.infoStringView;
            final SimpleDraweeView imageView = memberVideoViewHolder.imageView;
            final View blackout = memberVideoViewHolder.blackout;

            // This may be null. Then only the tag, transition name and progress click listener are
            // set, and the state views and thumbnail are left untouched.
            final AttachmentVideo video = (AttachmentVideo) MessageUtils.extractAttachment(message);

            memberVideoViewHolder.imageView.setLegacyVisibilityHandlingEnabled(true);
            // The message id is both the image view's tag and, as a string, its transition name,
            // so a shared-element transition can find this thumbnail by message id.
            memberVideoViewHolder.imageView.setTag(message.getId());
            ViewCompat.setTransitionName(memberVideoViewHolder.imageView, message.getId().toString());

            if (video != null) {

                final String videoUrl = video.getThumbnailUrl();

                // Duration is the default text; only the not-yet-downloaded branch below replaces
                // it with the file size.
                infoStringView.setText(MediaUtil.getStringDuration(video.getLength()));

                // The branches are tested in order: download in progress, download completed,
                // needs manual resend, otherwise nothing downloaded.
                if(mFileDownloadManager.isInProgress(message)) {
                    stateIconView.setVisibility(View.GONE);
                    // first is the current amount and second the total, used below as progress and
                    // max.
                    final Pair<Integer, Integer> progress = mFileDownloadManager.getDownloadState(message);

                    progressView.setMax(progress.second);
                    progressView.setProgress(progress.first);

                    // A state of (0, 2048) sets loading state 1 and (512, 2048) sets 2; either way
                    // the blackout is shown while the download runs.
                    if (progress.first > 0) {
                        progressView.setLoadingState(2);
                    } else {
                        progressView.setLoadingState(1);
                    }
                    updateBlackOutView(blackout , true);
                } else if (mFileDownloadManager.isCompleted(message)) {
                    // Loading state -1, and the play icon is shown and wired to the attachment
                    // click listener; no blackout.
                    progressView.setLoadingState(-1);

                    stateIconView.setImageResource(R.drawable.ic_video_play_vector);
                    stateIconView.setVisibility(View.VISIBLE);
                    stateIconView.setOnClickListener(getAttachClickListener(message, memberVideoViewHolder, position));
                    updateBlackOutView(blackout , false);
                } else if(MessageUtils.isNeedManualResend(message)){
                    // The message needs a manual resend: loading state 3, no play icon, blackout
                    // shown.
                    progressView.setLoadingState(3);
                    stateIconView.setVisibility(View.GONE);
                    updateBlackOutView(blackout , true);
                } else {
                    // Nothing downloaded yet: loading state 0, no play icon, and the file size
                    // replaces the duration text.
                    progressView.setLoadingState(0);

                    stateIconView.setVisibility(View.GONE);
                    infoStringView.setText(FileUtils.formatFileSize(video.getSize()));
                    updateBlackOutView(blackout , false);
                }
                // getLoadingListener receives the state just set by the branches above, so this
                // must run after them.
                progressView.setOnClickListener(getLoadingListener(message, position, progressView.getLoadingState()));

                // The placeholder is a solid color taken from holder.color, shown until the
                // thumbnail loads.
                final GenericDraweeHierarchy draweeHierarchy = getGenericDraweeHierarchy(new ColorDrawable(holder.color), false);
                imageView.setHierarchy(draweeHierarchy);

                // The thumbnail URL is loaded, not the video itself; a new controller is built on
                // every bind.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(ImageUtil.getUriForString(videoUrl))
                        .build();
                imageView.setController(controller);
            }
            // The decision is made at click time. If the download is still running, the chat
            // listener cancels it; otherwise the click behaves like a click on the attachment.
            memberVideoViewHolder.progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mFileDownloadManager.isInProgress(message)) {
                        mChatListener.onCancelMessageLoadClick(message);
                    } else {
                        getAttachClickListener(message, memberVideoViewHolder, position).onClick(v);
                    }
                }
            });
        }
    }
    @Override
    public void onViewRecycled(PopupChatViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the blackout on recycle keeps a reused row from showing the overlay before its
        // next bind sets it.
        if(holder instanceof PopupMemberVideoMessageViewHolder) {
            final View blackout = ((PopupMemberVideoMessageViewHolder)holder).blackout;
            updateBlackOutView(blackout , false);
        }
    }

    @Override
    public int getTypeOf(Message message) {
        // This checks only the attachment type, not continuity, and returns -1 for any other
        // message.
        if(AttachmentType.VIDEO.equals(message.getAttachmentType()))  {
            return PopupViewTypes.VIEW_TYPE_MEMBER_VIDEO_MESSAGE;
        }
        return -1;
    }

    @Override
    public boolean isCanHandle(int viewType) {
        return viewType == PopupViewTypes.VIEW_TYPE_MEMBER_VIDEO_MESSAGE;
    }
}
