/*
 * Binds audio attachments in the popup chat list. Each bind clears the row's attachment container
 * and inflates a fresh audio layout. Its progress view gets a loading state, taken from the
 * download manager for incoming messages or from the message status and upload progress for
 * outgoing ones. That state feeds the click listener and decides whether the play button shows.
 * Playback goes to a new ChatAudioItemHandler built on each bind, which receives the two duration
 * maps this delegate keeps. play() only records a message, and its playback click happens on the
 * next bind of an equal message.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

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
import com.brivirio.messenger.module.popup.adapter.holder.PopupBaseMessageHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberAudioViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMyAudioViewHolder;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class PopupChatAudioAdapterDelegateImpl extends BasePopupChatAdapterDelegate {

    private FileDownloadManager mFileDownloadManager;
    private SoundPlayerManager mSoundPlayer;
    /**
     * Message queued by play(). The first bind that sees an equal message clears it and clicks
     * play, so each call to play() causes at most one click.
     */
    private Message mPlayMessage;
    /**
     * Created once and handed to every ChatAudioItemHandler, so all handlers built by this
     * delegate read and write the same two maps across rebinds.
     */
    private HashMap<Long, Integer> mPlayedDurationMap;
    private HashMap<Long, Integer> mDurationMap;

    public PopupChatAudioAdapterDelegateImpl(Context context, ChatAdapter.ChatListener listener, StyleUtils styleUtils,
                                        SettingsHelper settingsHelper, FileDownloadManager fileDownloadManager, MessageManager messageManager,
                                        SoundPlayerManager soundPlayerManager, ShowNameProvider showNameProvider) {
        super(context, styleUtils, settingsHelper, listener, showNameProvider, messageManager);
        mFileDownloadManager = fileDownloadManager;
        mSoundPlayer = soundPlayerManager;
        mPlayedDurationMap = new HashMap<>();
        mDurationMap = new HashMap<>();
    }

    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {

        // Both view types inflate the same row layout and differ only in the holder class. Any
        // other type returns null, so only types accepted by isCanHandle(int) may be routed here.
        switch (viewType) {
            case PopupViewTypes.VIEW_TYPE_MEMBER_AUDIO_MESSAGE:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popup_chat_member_message, parent, false);
                return new PopupMemberAudioViewHolder(view);
            }

            case PopupViewTypes.VIEW_TYPE_MY_AUDIO_MESSAGE:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popup_chat_member_message, parent, false);
                return new PopupMyAudioViewHolder(view);
            }

            default:{
                return null;
            }
        }
    }

    @Override
    public boolean isCanHandle(Message message) {
        // Calling equals on the constant means a null attachment type yields false instead of
        // throwing.
        return AttachmentType.AUDIO.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(PopupChatViewHolder holder) {
        return holder instanceof PopupMemberAudioViewHolder ||
                holder instanceof PopupMyAudioViewHolder;
    }

    @Override
    public void bindView(Message message, PopupChatViewHolder holder, int position) {
        super.bindView(message, holder, position);

        if (holder instanceof PopupBaseMessageHolder) {

            PopupBaseMessageHolder baseHolder = (PopupBaseMessageHolder) holder;

            ViewGroup attachView = baseHolder.mMessageAttachmentView;

            // A holder without an attachment container keeps only what super.bindView set.
            if (attachView == null)
                return;

            // Rows are recycled, so the previous bind's attachment layout is removed first.
            // Without this, a reused row would stack one audio layout per bind.
            attachView.removeAllViews();

            if (message.getAttachmentType() == AttachmentType.NONE){
                attachView.setVisibility(View.GONE);
                return;
            }

            // Inflated with no parent, so it gets its layout params only when it is added to
            // attachView at the end of the bind.
            View audioAttachView = LayoutInflater.from(mContext).inflate(R.layout.content_attachment_audio, null, false);


            ImageView audioType = (ImageView) audioAttachView.findViewById(R.id.audioType);
            // The cast throws ClassCastException if the parsed attachment is not audio.
            // isCanHandle(Message) admits only AUDIO messages.
            AttachmentAudio attachmentAudio = (AttachmentAudio) MessageUtils.extractAttachment(message);

            View point = audioAttachView.findViewById(R.id.point);
            View trackTitle = audioAttachView.findViewById(R.id.trackTitle);
            LoadingProgressViewV2 loadingProgressView = (LoadingProgressViewV2) audioAttachView.findViewById(R.id.progressView);

            // The dot stays visible until the message's attachment is marked opened.
            point.setVisibility(message.getIsAttachmentOpened()?View.INVISIBLE:View.VISIBLE);
            
            AttachmentAudio.AudioType type = attachmentAudio.getAudioType();
            if (type != null) {
                // Recordings hide the track title with INVISIBLE, so its space in the layout is
                // kept. With a null type, the title and icon keep the freshly inflated defaults.
                trackTitle.setVisibility(AttachmentAudio.AudioType.RECORD.equals(type)?View.INVISIBLE:View.VISIBLE);

                // isAudioOpened runs a database query on every bind.
                boolean isOpened = isAudioOpened(message);

                switch (type){
                    case RECORD:{
                        // The green icon needs both an own message and every MessageInfo row for
                        // its stanza marked opened. Any other combination gets the gray icon.
                        if (isOpened && message.getIsMy()) audioType.setImageResource(R.drawable.ic_mic_green_vector);
                        else audioType.setImageResource(R.drawable.ic_mic_gray_vector);
                        break;
                    }

                    case TRACK:{
                        if (isOpened && message.getIsMy()) audioType.setImageResource(R.drawable.ic_audio_track_green_vector);
                        else audioType.setImageResource(R.drawable.ic_audio_track_gray_vector);
                        break;
                    }
                }
            }

            if (!message.getIsMy()) {

                // Это входящее сообщение. Возможны три состояния - загрузка, загружено, ожидание.

                if (mFileDownloadManager.isInProgress(message)) {
                    // pair.first is the progress and pair.second the maximum. For example, (0,
                    // 5000) gives state 1 and (1200, 5000) gives state 2.
                    Pair<Integer, Integer> pair = mFileDownloadManager.getDownloadState(message);

                    loadingProgressView.setMax(pair.second);
                    loadingProgressView.setProgress(pair.first);

                    if (pair.first > 0)
                        loadingProgressView.setLoadingState(2);
                    else
                        loadingProgressView.setLoadingState(1);

                } else {
                    if (mFileDownloadManager.isCompleted(message)) {
                        loadingProgressView.setLoadingState(-1);
                    } else {
                        // A file that is neither downloading nor complete gets 3 if it needs a
                        // manual resend, otherwise 0.
                        if (MessageUtils.isNeedManualResend(message)) {
                            loadingProgressView.setLoadingState(3);
                        } else {
                            loadingProgressView.setLoadingState(0);
                        }
                    }
                }
            } else {

                // Это исходящее сообщение. Возможны несколько состояний:
                // - сообщение создаётся, копируется в папку
                // - сжимается
                // - загружается
                // - загружено
                // - ошибка обработки/загрузки

                switch (message.getStatus()) {
                    // Both preparation statuses fall through to the same handling: 3 when a manual
                    // resend is needed, otherwise 1.
                    case COMPRESSING:
                    case COPY_TO_FOLDER: {
                        if (MessageUtils.isNeedManualResend(message)) {
                            loadingProgressView.setLoadingState(3);
                        } else {
                            loadingProgressView.setLoadingState(1);
                        }
                        break;
                    }

                    case UPLOADING:{
                        if (MessageUtils.isNeedManualResend(message)) {
                            loadingProgressView.setLoadingState(3);
                            break;
                        }

                        // Same (progress, max) order as the download pair. For example, (5000,
                        // 5000) gives 4, (1200, 5000) gives 2 and (0, 5000) gives 1.
                        Pair<Integer, Integer> pair = mMessageManager.getUploadState(message);

                        loadingProgressView.setProgress(pair.first);
                        loadingProgressView.setMax(pair.second);

                        if (pair.first > 0) {
                                if (pair.first.intValue() >= pair.second.intValue()) {
                                    loadingProgressView.setLoadingState(4);
                                } else {
                                    loadingProgressView.setLoadingState(2);
                                }
                        } else {
                            loadingProgressView.setLoadingState(1);
                        }

                        break;
                    }
                    // Any other status gets -1 unless a manual resend is needed. -1 is the only
                    // state that later reveals the play button.
                    default: {
                        if (MessageUtils.isNeedManualResend(message)) {
                            loadingProgressView.setLoadingState(3);
                        } else {
                            loadingProgressView.setLoadingState(-1);
                        }
                        break;
                    }
                }
            }

            // The listener is built from the state chosen above, so it must come after every
            // branch that sets that state.
            loadingProgressView.setOnClickListener(getLoadingListener(message, position, loadingProgressView.getLoadingState()));

            // Without a player manager, the audio layout is still attached but has no playback
            // wiring, and the play button keeps its layout default.
            if (mSoundPlayer != null) {

                int itemColor = baseHolder.color;

                // The text color is derived from the row's background color so it stays readable
                // on it.
                int textColor = mStyleUtils.textColorForBackgroundAudio(itemColor);

                ChatAudioItemHandler handler =
                        new ChatAudioItemHandler(audioAttachView, message, itemColor,
                                textColor, attachmentAudio, mChatListener, mDesignType,
                                mPlayedDurationMap, mDurationMap, true);

                handler.bindWithPlayer(mSoundPlayer);

                // The play button is shown only in state -1. In every other state it is INVISIBLE
                // and keeps its space.
                if (loadingProgressView.getLoadingState() == -1) {
                    handler.getPlayButton().setVisibility(View.VISIBLE);
                } else {
                    handler.getPlayButton().setVisibility(View.INVISIBLE);
                }

                // The queued message is cleared before performPlayClick, so later binds of the
                // same message do not click again.
                if (message.equals(mPlayMessage)) {
                    mPlayMessage = null;
                    handler.performPlayClick();
                }
            }

            // Attached only after all child views are set up, then made visible, which undoes a
            // GONE from an earlier bind of a NONE message.
            attachView.addView(audioAttachView);
            attachView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns false without a stanza id. Otherwise it loads every MessageInfo row with that stanza
     * id and returns false as soon as one has a null attachmentOpened. An empty result returns
     * true. For example, three rows with one null gives false.
     */
    private boolean isAudioOpened(Message message) {
        if (message.getStanzaId() == null) return false;
        List<MessageInfo> messageInfoList = BriviRioApplication.getInstance().getDaoSession().getMessageInfoDao().queryBuilder().where(MessageInfoDao.Properties.StanzaId.eq(message.getStanzaId())).list();
        boolean opened = true;
        for (MessageInfo messageInfo: messageInfoList) {
            if (messageInfo.getAttachmentOpened() == null){
                opened = false;
                break;
            }
        }
        return opened;
    }

    @Override
    public int getTypeOf(Message message) {
        // Every audio message maps to the member audio type, whatever getIsMy returns. Non-audio
        // messages give -1.
        if (AttachmentType.AUDIO.equals(message.getAttachmentType())){
            return PopupViewTypes.VIEW_TYPE_MEMBER_AUDIO_MESSAGE;
        }
        return -1;
    }

    /**
     * Only stores the message. Nothing plays until a row holding an equal message is bound again.
     */
    public void play(Message message) {
        mPlayMessage = message;
    }

    @Override
    public boolean isCanHandle(int viewType) {
        // Accepts both audio view types that createViewHolder can build.
        return viewType == PopupViewTypes.VIEW_TYPE_MEMBER_AUDIO_MESSAGE || viewType == PopupViewTypes.VIEW_TYPE_MY_AUDIO_MESSAGE;
    }

}
