/*
 * Renders chat messages with audio attachments: it maps them to a "my" or "member" view type and
 * builds holders whose attachment container already holds the audio layout. On each bind it sets
 * the unopened dot, the record or track icon and a numeric loading state, taken from the download
 * state for incoming messages or the send status for outgoing ones. It then wires a
 * ChatAudioItemHandler to the shared SoundPlayerManager. The played-duration and duration maps
 * come from the caller and go to every handler. play() marks one message so that its next bind
 * starts playback once.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.util.Pair;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageInfo;
import com.brivirio.messenger.common.db.dao.MessageInfoDao;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.brivirio.messenger.core.extension.attachment.AttachmentAudio;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.audio.SoundPlayerManager;
import com.brivirio.messenger.module.chat.ChatAudioItemHandler;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.BaseMessageHolder;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberAudioViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyAudioViewHolder;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.HashMap;
import java.util.List;

public class ChatAudioAdapterDelegateImpl extends BaseChatAdapterDelegate {

    private SoundPlayerManager mSoundPlayer;
    /**
     * The caller's map is stored by reference and passed to each ChatAudioItemHandler, so values
     * written during playback outlive individual binds and holders.
     */
    private HashMap<Long, Integer> mPlayedDurationMap;
    private HashMap<Long, Integer> mDurationMap;
    /**
     * Pending play request set by play() and consumed in bindView; null means nothing is waiting.
     */
    private Message mPlayMessage;
    private FileDownloadManager mFileDownloadManager;

    public ChatAudioAdapterDelegateImpl(Context context,
                                        ChatAdapter.ChatListener chatListener,
                                        StyleUtils styleUtils,
                                        SettingsHelper settingsHelper,
                                        FileDownloadManager fileDownloadManager,
                                        MessageManager messageManager,
                                        SoundPlayerManager soundPlayerManager,
                                        ShowNameProvider showNameProvider,
                                        HashMap<Long, Integer> playedDurationMap,
                                        HashMap<Long, Integer> durationMap
    ) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);

        mFileDownloadManager = fileDownloadManager;
        mSoundPlayer = soundPlayerManager;
        mPlayedDurationMap = playedDurationMap;
        mDurationMap = durationMap;
    }

    @Override
    public boolean isCanHandle(int messageViewType) {
        return messageViewType == ChatViewTypes.VIEW_TYPE_MY_AUDIO ||
                messageViewType == ChatViewTypes.VIEW_TYPE_MEMBER_AUDIO;
    }

    /**
     * Decides by attachment type alone, so both directions match; getTypeOf then splits them by
     * getIsMy().
     */
    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.AUDIO.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(ChatViewHolder holder) {
        return holder instanceof MyAudioViewHolder ||
                holder instanceof MemberAudioViewHolder;
    }

    @Override
    public void bindView(final Message message, final ChatViewHolder holder, final int position) {
        // The base class binds the shared message parts first; everything below only touches the
        // audio views inside the attachment container.
        super.bindView(message, holder, position);

        if (holder instanceof BaseMessageHolder) {
            BaseMessageHolder baseMessageHolder = (BaseMessageHolder) holder;

            // createViewHolder already added the audio layout to this container, so the
            // findViewById lookups below rely on that step.
            View v = baseMessageHolder.mMessageAttachmentView;

            final ImageView audioType = v.findViewById(R.id.audioType);
            final View trackTitle = v.findViewById(R.id.trackTitle);

            // The cast assumes that an AUDIO message always yields an AttachmentAudio; any other
            // attachment type would throw ClassCastException here.
            final AttachmentAudio attachmentAudio = (AttachmentAudio) MessageUtils.extractAttachment(message);
            final View point = v.findViewById(R.id.point);
            final LoadingProgressViewV2 progressView = v.findViewById(R.id.progressView);
            // The dot shows only while the attachment has not been opened.
            point.setVisibility(message.getIsAttachmentOpened() ? View.INVISIBLE : View.VISIBLE);

            final AttachmentAudio.AudioType type = attachmentAudio.getAudioType();
            if (type != null) {
                // Voice recordings hide the track title; tracks show it.
                trackTitle.setVisibility(AttachmentAudio.AudioType.RECORD.equals(type) ? View.INVISIBLE : View.VISIBLE);

                // Runs a database query on each bind of an audio message whose stanza id is set.
                boolean isOpened = isAudioOpened(message);

                // The icon is green only for the user's own messages whose info records all count
                // as opened; incoming messages always get the gray icon.
                switch (type) {
                    case RECORD:
                        if (isOpened && message.getIsMy()) {
                            audioType.setImageResource(R.drawable.ic_mic_green_vector);
                        } else {
                            audioType.setImageResource(R.drawable.ic_mic_gray_vector);
                        }
                        break;

                    case TRACK:
                        if (isOpened && message.getIsMy()) {
                            audioType.setImageResource(R.drawable.ic_audio_track_green_vector);
                        } else {
                            audioType.setImageResource(R.drawable.ic_audio_track_gray_vector);
                        }
                        break;
                }
            }

            if (!message.getIsMy()) {
                // Incoming audio: the state follows the download, checked in order in progress,
                // completed, needs resend, then anything else.
                if (mFileDownloadManager.isInProgress(message)) {

                    // first is passed to setProgress and second to setMax; for example 0 and 5000
                    // give state 1, while 1200 and 5000 give state 2.
                    Pair<Integer, Integer> bytesProgress = mFileDownloadManager.getDownloadState(message);

                    progressView.setMax(bytesProgress.second);
                    progressView.setProgress(bytesProgress.first);
                    if (bytesProgress.first > 0) {
                        progressView.setLoadingState(2);
                    } else {
                        progressView.setLoadingState(1);
                    }

                } else if (mFileDownloadManager.isCompleted(attachmentAudio, message)) {
                    progressView.setLoadingState(-1);
                } else if (MessageUtils.isNeedManualResend(message)) {
                    progressView.setLoadingState(3);
                } else {
                    progressView.setLoadingState(0);
                }
            } else {
                // Outgoing audio: the state follows the send status, and a manual resend need
                // overrides it to 3 in every branch.
                switch (message.getStatus()) {
                    case COMPRESSING:
                    case COPY_TO_FOLDER:
                        if (MessageUtils.isNeedManualResend(message)) {
                            progressView.setLoadingState(3);
                        } else {
                            progressView.setLoadingState(1);
                        }
                        break;
                    // For example, upload progress 1200 of 5000 gives 2, 5000 of 5000 gives 4, and
                    // 0 gives 1.
                    case UPLOADING:
                        if (MessageUtils.isNeedManualResend(message)) {
                            progressView.setLoadingState(3);
                        } else {
                            Pair<Integer, Integer> bytesProgress = mMessageManager.getUploadState(message);
                            progressView.setProgress(bytesProgress.first);
                            progressView.setMax(bytesProgress.second);
                            if (bytesProgress.first > 0) {
                                if (bytesProgress.first >= bytesProgress.second) {
                                    progressView.setLoadingState(4);
                                } else {
                                    progressView.setLoadingState(2);
                                }
                            } else {
                                progressView.setLoadingState(1);
                            }
                        }
                        break;
                    // Any other status gives -1, which makes the play button visible, unless a
                    // resend is needed.
                    default:
                        if (MessageUtils.isNeedManualResend(message)) {
                            progressView.setLoadingState(3);
                        } else {
                            progressView.setLoadingState(-1);
                        }
                }
            }

            // Must run after every state branch, because the listener gets the state as it stands
            // at this moment.
            progressView.setOnClickListener(getLoadingListener(message, position, progressView.getLoadingState()));

            // Without a player no handler is made and the play button's visibility is left as it
            // was.
            if (mSoundPlayer != null) {

                // The text color is derived from the bubble color the base bind left in the
                // holder.
                int color = mStyleUtils.textColorForBackgroundAudio(baseMessageHolder.color);

                ChatAudioItemHandler chatAudioItemHandler = new ChatAudioItemHandler(v, message,
                        baseMessageHolder.color, color, attachmentAudio,
                        mChatListener, mDesignType, mPlayedDurationMap, mDurationMap, false);

                chatAudioItemHandler.bindWithPlayer(mSoundPlayer);

                // Playback is offered only when the loading state is -1, meaning a completed
                // download or a sent message; otherwise the button stays hidden but keeps its
                // layout space.
                if (progressView.getLoadingState() == -1) {
                    chatAudioItemHandler.getPlayButton().setVisibility(View.VISIBLE);
                } else {
                    chatAudioItemHandler.getPlayButton().setVisibility(View.INVISIBLE);
                }

                // The pending request is cleared before clicking play, so later rebinds of the
                // same message do not start playback again.
                if (message.equals(mPlayMessage)) {
                    logger.debug("play message id {}", mPlayMessage.getId());

                    mPlayMessage = null;
                    chatAudioItemHandler.performPlayClick();
                }
            }
        }
    }

    // True when every stored info record for this stanza has its attachment opened
    private boolean isAudioOpened(Message message) {

        // A message without a stanza id counts as unopened, and no query runs. If the query finds
        // no records, the loop never runs and the result is true.
        if (message.getStanzaId() == null) {
            return false;
        }

        System.currentTimeMillis();
        List<MessageInfo> messageInfoList = BriviRioApplication.getInstance().getDaoSession().getMessageInfoDao()
                .queryBuilder().where(MessageInfoDao.Properties.StanzaId.eq(message.getStanzaId())).list();

        boolean isOpenedForUpdate = true;
        // Stops at the first record whose opened value is null.
        for (MessageInfo messageInfoForUpdate : messageInfoList) {
            if (messageInfoForUpdate.getAttachmentOpened() == null) {
                isOpenedForUpdate = false;
                break;
            }
        }

        return isOpenedForUpdate;
    }

    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Unlike the contact delegate, the audio content is inflated here once per holder, and
     * bindView only fills it in. An unknown view type returns null.
     */
    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {

        ChatViewHolder chatViewHolder = null;

        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_MY_AUDIO:

                View chatMyMessage = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_message, parent, false);
                chatViewHolder = new MyAudioViewHolder(chatMyMessage);

                // The attachment is inflated with the delegate's context and the container as
                // parent for layout params only; addView then attaches it.
                View attachment = LayoutInflater.from(mContext)
                        .inflate(R.layout.content_attachment_audio, ((BaseMessageHolder)chatViewHolder).mMessageAttachmentView, false);
                ((BaseMessageHolder)chatViewHolder).mMessageAttachmentView.addView(attachment);
                break;
            case ChatViewTypes.VIEW_TYPE_MEMBER_AUDIO:

                View chatMemberMessage = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_member_message, parent, false);

                chatViewHolder = new MemberAudioViewHolder(chatMemberMessage);

                View memberAttachment = LayoutInflater.from(mContext)
                        .inflate(R.layout.content_attachment_audio, ((BaseMessageHolder)chatViewHolder).mMessageAttachmentView, false);

                ((BaseMessageHolder)chatViewHolder).mMessageAttachmentView.addView(memberAttachment);

                break;
        }

        return chatViewHolder;
    }

    /**
     * Returns -1 for any non-audio message, so callers can tell that this delegate does not apply.
     */
    @Override
    public int getTypeOf(Message message) {

        if (AttachmentType.AUDIO.equals(message.getAttachmentType())) {
            return message.getIsMy() ? ChatViewTypes.VIEW_TYPE_MY_AUDIO :
                    ChatViewTypes.VIEW_TYPE_MEMBER_AUDIO;
        }

        return -1;
    }

    /**
     * Only stores the request; playback starts when bindView next runs for a message equal to this
     * one, and only if a player is set.
     */
    public void play(Message message) {
        this.mPlayMessage = message;
    }
}
