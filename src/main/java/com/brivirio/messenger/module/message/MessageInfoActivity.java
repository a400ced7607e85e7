/*
 * Shows delivery details for one message: the message drawn by the chat adapter as a one-item
 * list, a per-contact list of delivery states, and a header with totals. start puts the message
 * into the intent. onCreate reads it back, looks up its chat, picks the single or group header
 * layout and then calls updateView. updateView reloads the per-contact map from the message
 * manager and recomputes the sent, seen and heard totals. Message time and attachment-opened
 * events run the same refresh between onStart and onStop. Of the chat listener callbacks here,
 * only opening a sticker pack does anything.
 */
package com.brivirio.messenger.module.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageInfo;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.server.facade.impl.sticker.DataObject;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentOpenedByOtherUser;
import com.brivirio.messenger.core.event.message.MessageTimeUpdatedEvent;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.audio.SoundPlayerManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.stickershop.pack.preview.StickerPackPreviewActivity;
import com.brivirio.messenger.utils.Triplet;

import io.reactivex.functions.Consumer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageInfoActivity extends BaseActivity implements ChatAdapter.ChatListener {

    /**
     * Extra key shared by start, which writes the message, and onCreate, which reads it.
     */
    private final static String ARG_KEY_MESSAGE = "MessageInfoActivityARG_KEY_MESSAGE.ARG_KEY_MESSAGE";

    @Bind(R.id.messageRecyclerView)
    RecyclerView mMessageRecyclerView;
    @Bind(R.id.infoRecyclerView)
    RecyclerView mInfoRecyclerView;
    @Bind(R.id.headerContainer)
    ViewGroup mHeaderContainer;

    /**
     * The message being described; read once in onCreate and used by every refresh.
     */
    private Message mMessage;

    private BubbleManager mBubbleManager;
    private MessageManager mMessageManager;

    private SoundPlayerManager mSoundPlayer;
    private SettingsHelperPref mSettingsHelperPref;

    private ChatAdapter mChatAdapter;

    private MessageInfoAdapter mMessageInfoAdapter;

    public static void start(Message message, Context context) {
        Intent intent = new Intent(context, MessageInfoActivity.class);
        intent.putExtra(MessageInfoActivity.ARG_KEY_MESSAGE, message);
        context.startActivity(intent);
    }

    /**
     * Any successful event of this type refreshes the screen; the handler does not check which
     * message it concerns.
     */
    public void onEventMainThread(MessageTimeUpdatedEvent event) {
        if (event.isOk()) {
            updateView();
        }
    }

    public void onEventMainThread(MessageAttachmentOpenedByOtherUser event){
        if (event.isOk()){
            updateView();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_info);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_message_info);

        mSettingsHelperPref = getCoreService().getSettingsHelperPref();

        // The message comes back as a Serializable extra, so it must be the one start put in under
        // the same key.
        mMessage = (Message) getIntent().getSerializableExtra(ARG_KEY_MESSAGE);

        mSoundPlayer = getCoreService().getSoundPlayerManager();

        mBubbleManager = getCoreService().getBubbleManager();

        mMessageManager = getCoreService().getMessageManager();

        // The message's chat must exist here, since its type is read right after to build both
        // adapters and choose the header.
        Bubble bubble = mBubbleManager.getBubble(mMessage.getBubbleId());

        List<Message> messages = new ArrayList<>();
        messages.add(mMessage);
        // A one-item list makes the chat adapter draw just this message as it would look in its
        // chat; both maps start empty.
        mChatAdapter = new ChatAdapter(messages, this, getCoreService().getDaoSession(), mSettingsHelperPref, this, mSoundPlayer, getCoreService().getSystemAttachmentManager(), getCoreService().getFileDownloadManager(), getCoreService().getMessageManager(), bubble.getType(), new HashMap<>(), new HashMap<>());
        mMessageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mMessageRecyclerView.setAdapter(mChatAdapter);


        mInfoRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The info adapter starts without data and is filled by updateView; the last argument
        // marks audio messages.
        mMessageInfoAdapter = new MessageInfoAdapter(null, bubble.getType(), AttachmentType.AUDIO.equals(mMessage.getAttachmentType()));
        mInfoRecyclerView.setAdapter(mMessageInfoAdapter);
        mInfoRecyclerView.setNestedScrollingEnabled(false);

        // Single chats get the single header and every other type gets the group header; both
        // layouts need totalSent, totalSeen and totalHeard, which updateView looks up after either
        // is inflated.
        if (bubble.getType() == BubbleType.SINGLE){
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(R.layout.layout_message_info_header_single, mHeaderContainer);
        } else {
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(R.layout.layout_message_info_header_group, mHeaderContainer);
        }

        TextView headerHeard = mHeaderContainer.findViewById(R.id.totalHeard);
        // The heard total is shown only for audio attachments, though updateView still fills its
        // text every time.
        headerHeard.setVisibility(AttachmentType.AUDIO.equals(mMessage.getAttachmentType()) ? View.VISIBLE : View.GONE);

        // First fill happens here, before event registration in onStart, so the screen has data
        // even if no event arrives.
        updateView();
    }

    @Override
    public void onStart() {
        super.onStart();
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    private void updateView() {
        // Maps each recipient contact to its delivery info; the map's size is the total each
        // header count is shown against.
        Map<Contact, MessageInfo> contactMessageInfoMap = mMessageManager.findMessageInfo(mMessage);
        mMessageInfoAdapter.update(contactMessageInfoMap);

        TextView sentView = mHeaderContainer.findViewById(R.id.totalSent);
        TextView seenView = mHeaderContainer.findViewById(R.id.totalSeen);
        TextView heardView = mHeaderContainer.findViewById(R.id.totalHeard);

        String sentTemplate = getString(R.string.message_info_header_sent_template);
        // For audio messages the displayed count uses the watched template instead of the seen
        // one.
        String seenTemplate = AttachmentType.AUDIO.equals(mMessage.getAttachmentType()) ? getString(R.string.message_info_header_watched_template) : getString(R.string.message_info_header_seen_template);
        String heardTemplate = getString(R.string.message_info_header_heard_template);

        Triplet<Integer, Integer, Integer> totals = getTotalCounts(contactMessageInfoMap);

        int contactCount = contactMessageInfoMap.size();
        // Each template gets the count first and the contact count second: 3 of 5 contacts with a
        // received time gives format(template, 3, 5).
        sentView.setText(MessageFormat.format(sentTemplate, totals.first, contactCount));
        seenView.setText(MessageFormat.format(seenTemplate, totals.second, contactCount));
        heardView.setText(MessageFormat.format(heardTemplate, totals.third, contactCount));
    }

    /**
     * Counts the three states separately, so a contact with a displayed time but no received time
     * counts as seen, not sent. Entries (received, displayed, none) and (received, none, none)
     * give (2, 1, 0); an empty map gives (0, 0, 0).
     */
    private Triplet<Integer, Integer, Integer> getTotalCounts(Map<Contact, MessageInfo> contactMessageInfoMap) {

        Integer messageSent = 0;
        Integer messageSeen = 0;
        Integer messageHeard = 0;

        for (Map.Entry<Contact, MessageInfo> pair: contactMessageInfoMap.entrySet()){
            if (pair.getValue().getReceived() != null){
                messageSent++;
            }
            if (pair.getValue().getDisplayed() != null){
                messageSeen++;
            }
            if (pair.getValue().getAttachmentOpened() != null){
                messageHeard++;
            }
        }
        return Triplet.create(messageSent, messageSeen, messageHeard);
    }

    /**
     * This and the other empty callbacks make those chat actions do nothing for the message shown
     * here.
     */
    @Override
    public void requestPermission(String[] selectedPermissions) {

    }

    @Override
    public void onSecurityChatClick() {

    }

    @Override
    public void onMessageChecked(Message message, int pos) {

    }

    @Override
    public void onMessageLongClick(Message message, int pos) {

    }

    @Override
    public void onMessageContactAvatarClick(Message message, int pos) {

    }

    @Override
    public void onMessageDisplayed(Message message, boolean markAllAsDisplayed) {

    }

    @Override
    public void onChatNameClick(Message message) {

    }

    /**
     * Loads the pack by its server id and opens its preview with the returned data; a failure is
     * only logged. The subscription is added to mCompositeDisposable.
     */
    @Override
    public void onOpenStickerPack(long serverStickerPackId) {
        mCompositeDisposable.add(
                getCoreService().getApiManager().getPack(serverStickerPackId, true).subscribe(new Consumer<DataObject<ApiStickerPack>>() {
                    @Override
                    public void accept(DataObject<ApiStickerPack> dataObject) throws Exception {
                        StickerPackPreviewActivity.start(MessageInfoActivity.this, dataObject.getData());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("Error when load stickerpack", throwable);
                    }
                })
        );

    }

    @Override
    public void onMessageAttachClick(Message message, int position, int viewId, List<View> sharedViews) {

    }

    @Override
    public void onCancelMessageLoadClick(Message message) {

    }

    @Override
    public void onRetryClick(Message message) {

    }

    @Override
    public void moveTo(Message m) {

    }

}
