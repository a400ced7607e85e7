/*
 * Turns a list of messages into chat rows by asking a fixed, ordered list of delegates.
 * getItemViewType gives a message to the first delegate that claims it. onCreateViewHolder maps
 * the view type back to a delegate, and the bind methods find the delegate by holder class; both
 * lookups are cached in maps after the first scan. Display state such as colour, multi-choice,
 * search text and the picked message is kept here and pushed to every BaseChatAdapterDelegate.
 * Sender colours are held per contact id and written into each holder before its delegate binds
 * it.
 */
package com.brivirio.messenger.module.chat.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ColorManager;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.SystemAttachmentManager;
import com.brivirio.messenger.module.audio.SoundPlayerManager;
import com.brivirio.messenger.module.chat.IDecorationInfo;
import com.brivirio.messenger.module.chat.adapter.delegate.BaseChatAdapterDelegate;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatAudioAdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatContactAdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatContinuousVideoAdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatFileAdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatGroupedImageAdapterDelegate;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatImageAdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatLocationAdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatPollAdapterDelegate;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatStickerAdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatStickerGiftAdapterDeletageImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatStickerV2AdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatSystemMessageAdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatTextAdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatVideoAdapterDelegateImpl;
import com.brivirio.messenger.module.chat.adapter.delegate.ChatViewTypes;
import com.brivirio.messenger.module.chat.adapter.holder.ChatSecurityHolder;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.DateDividerHolder;
import com.brivirio.messenger.module.chat.adapter.holder.UnreadMessagesHolder;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The chat list. Message rows go to the delegate that claims the message (text, image, video,
 * audio, file, location, contact, sticker, poll, system, gift and grouped images). The adapter
 * itself draws two kinds of rows: the "N unread messages" divider, which is a synthetic
 * UNREAD_COUNT message inside the data, and the trailing encryption note, which follows the data
 * when setNeedShowSecurityChat(true) was called. Adapter positions 0..data.size()-1 are data
 * indices; the security row, if any, comes after them.
 */
public class ChatAdapter extends ArrayRecyclerAdapter<Message, ChatViewHolder>
        implements ShowNameProvider, IDecorationInfo {

    /**
     * Everything the chat rows report back to the screen that shows them.
     */
    public interface ChatListener {

        void onMessageLongClick(Message message, int position);

        void onMessageChecked(Message message, int position);

        /**
         * @param index which part of the row was tapped: the image index in a group, a contact card
         *              control, or -1 for the row's main attachment
         * @param sharedViews views for a shared element transition
         */
        void onMessageAttachClick(Message message, int position, int index, List<View> sharedViews);

        void onMessageContactAvatarClick(Message message, int position);

        void onChatNameClick(Message message);

        /**
         * Called on every full bind of a message that has a sender contact.
         */
        void onMessageDisplayed(Message message, boolean atBottom);

        void onRetryClick(Message message);

        void onCancelMessageLoadClick(Message message);

        /**
         * Scroll to the replied-to message.
         */
        void moveTo(Message message);

        void onSecurityChatClick();

        void onOpenStickerPack(long packId);

        void requestPermission(String[] permissions);
    }

    private final Logger logger = LoggerProvider.getLogger(getClass());

    /**
     * Delegates in the order they are asked. Every message should be claimed by one only.
     */
    private final List<ChatAdapterDelegate> mDelegates = new ArrayList<>();
    /**
     * Filled by onCreateViewHolder with the delegate that claims each view type, so later rows of
     * that type skip the scan.
     */
    private final Map<Integer, ChatAdapterDelegate> mMapViewTypeDelegate = new HashMap<>();
    /**
     * Filled by findDelegateFor, keyed by the holder's runtime class; a holder class no delegate
     * claims is never stored, so it is scanned again on each bind.
     */
    private final Map<Class, ChatAdapterDelegate> mMapHolderClassDelegate = new HashMap<>();
    /**
     * Sender colour per contact id. updateBubbleMember and showBubbleColorForMembers fill it, and
     * getColorFor reads it while sender names are on.
     */
    private final LongSparseArray<Integer> mContactsColors = new LongSparseArray<>();

    private final Context mContext;
    private final DaoSession mDaoSession;
    private final ChatListener mChatListener;
    private final BubbleType mBubbleType;
    /**
     * Colour used for a sender who has no entry in mContactsColors.
     */
    private final int mNotMemberColor;

    private int mColor;
    private boolean mIsNeedDisplayName;
    private boolean mIsMultiChoiceMode;
    private boolean mNeedShowSecurityChat;
    private String mSearchText;

    public ChatAdapter(List<Message> items,
                       Context context,
                       DaoSession daoSession,
                       SettingsHelper settingsHelper,
                       ChatListener chatListener,
                       SoundPlayerManager soundPlayerManager,
                       SystemAttachmentManager systemAttachmentManager,
                       FileDownloadManager fileDownloadManager,
                       MessageManager messageManager,
                       BubbleType bubbleType,
                       HashMap<Long, Integer> playedDurationMap,
                       HashMap<Long, Integer> durationMap) {
        super(items);
        mContext = context;
        mDaoSession = daoSession;
        mChatListener = chatListener;
        mBubbleType = bubbleType;
        // Resolved once here, because getColorFor runs on every full bind.
        mNotMemberColor = ContextCompat.getColor(context, BubbleColor.IS_NOT_MEMBER.getColorResId());

        StyleUtils styleUtils = StyleUtils.getInstance();

        // Order matters: getItemViewType stops at the first delegate whose isCanHandle accepts the
        // message. This means grouped images are offered before single images, and the sticker
        // variants are offered in the order listed.
        mDelegates.add(new ChatTextAdapterDelegateImpl(context, chatListener, styleUtils, settingsHelper,
                this, messageManager));
        mDelegates.add(new ChatGroupedImageAdapterDelegate(context, chatListener, styleUtils, settingsHelper,
                messageManager, fileDownloadManager, this));
        mDelegates.add(new ChatImageAdapterDelegateImpl(context, chatListener, styleUtils, settingsHelper,
                messageManager, fileDownloadManager, this));
        mDelegates.add(new ChatVideoAdapterDelegateImpl(context, chatListener, styleUtils, settingsHelper,
                fileDownloadManager, messageManager, this));
        mDelegates.add(new ChatContinuousVideoAdapterDelegateImpl(context, chatListener, styleUtils,
                settingsHelper, fileDownloadManager, messageManager, this));
        mDelegates.add(new ChatAudioAdapterDelegateImpl(context, chatListener, styleUtils, settingsHelper,
                fileDownloadManager, messageManager, soundPlayerManager, this, playedDurationMap, durationMap));
        mDelegates.add(new ChatFileAdapterDelegateImpl(context, chatListener, styleUtils, settingsHelper,
                fileDownloadManager, messageManager, this));
        mDelegates.add(new ChatLocationAdapterDelegateImpl(context, chatListener, styleUtils, settingsHelper,
                this, messageManager));
        mDelegates.add(new ChatContactAdapterDelegateImpl(context, chatListener, styleUtils, settingsHelper,
                this, messageManager));
        mDelegates.add(new ChatStickerAdapterDelegateImpl(context, chatListener, styleUtils, settingsHelper,
                this, messageManager));
        mDelegates.add(new ChatStickerV2AdapterDelegateImpl(context, chatListener, styleUtils, settingsHelper,
                this, messageManager));
        mDelegates.add(new ChatPollAdapterDelegate(context, chatListener, styleUtils, settingsHelper, this,
                BriviRioApplication.getInstance().getCoreService().getPollManager(), messageManager));
        mDelegates.add(new ChatSystemMessageAdapterDelegateImpl(context, chatListener, styleUtils, settingsHelper,
                systemAttachmentManager, this, messageManager));
        mDelegates.add(new ChatStickerGiftAdapterDeletageImpl(context, chatListener, styleUtils, settingsHelper,
                systemAttachmentManager, this, messageManager));
    }

    // ---- state pushed to the delegates ----

    public void setColor(int color) {
        // Only stored and pushed to the delegates; no redraw is requested, so rows already bound
        // keep their colour until they are bound again.
        mColor = color;
        for (ChatAdapterDelegate delegate : mDelegates) {
            if (delegate instanceof BaseChatAdapterDelegate) {
                ((BaseChatAdapterDelegate) delegate).setColor(color);
            }
        }
    }

    private void setNeedDisplayName(boolean needDisplayName) {
        // Private because updateBubbleMember and showBubbleColorForMembers are the only ways to
        // turn names on. getColorFor also reads the flag to pick between member colours and
        // mColor.
        mIsNeedDisplayName = needDisplayName;
        for (ChatAdapterDelegate delegate : mDelegates) {
            if (delegate instanceof BaseChatAdapterDelegate) {
                ((BaseChatAdapterDelegate) delegate).setNeedDisplayName(needDisplayName);
            }
        }
    }

    public void setSelectedMessages(List<Message> selectedMessages) {
        // Only delegates that extend BaseChatAdapterDelegate receive this; others never see the
        // selection.
        for (ChatAdapterDelegate delegate : mDelegates) {
            if (delegate instanceof BaseChatAdapterDelegate) {
                ((BaseChatAdapterDelegate) delegate).setSelectedMessages(selectedMessages);
            }
        }
    }

    public void setMultiChoiceModeEnabled(boolean enabled) {
        mIsMultiChoiceMode = enabled;
        for (ChatAdapterDelegate delegate : mDelegates) {
            if (delegate instanceof BaseChatAdapterDelegate) {
                ((BaseChatAdapterDelegate) delegate).setMultiChoiceMode(enabled);
            }
        }
    }

    public boolean isMultiChoiceModeEnabled() {
        return mIsMultiChoiceMode;
    }

    /**
     * The message to flash once when its row is next bound. Null clears it.
     */
    public void setPickedMessage(Message pickedMessage) {
        for (ChatAdapterDelegate delegate : mDelegates) {
            if (delegate instanceof BaseChatAdapterDelegate) {
                ((BaseChatAdapterDelegate) delegate).setPickedMessage(pickedMessage);
            }
        }
    }

    /**
     * Highlights the text in message rows. A change redraws the list.
     */
    public void setSearchText(String searchText) {
        // Covers null on both sides. A null search over a null one gives false; "a" over null or
        // null over "a" gives true; "a" over "a" gives false.
        boolean changed = searchText == null ? mSearchText != null : !searchText.equals(mSearchText);
        mSearchText = searchText;
        for (ChatAdapterDelegate delegate : mDelegates) {
            if (delegate instanceof BaseChatAdapterDelegate) {
                ((BaseChatAdapterDelegate) delegate).setSearchText(searchText);
            }
        }
        // Redraws only on a real change, so repeating the same search text does not rebind every
        // row.
        if (changed) {
            notifyDataSetChanged();
        }
    }

    public String getSearchText() {
        return mSearchText;
    }

    /**
     * Adds or hides the encryption note row after the messages.
     */
    public void setNeedShowSecurityChat(boolean needShowSecurityChat) {
        // The note row is counted in getItemCount, so the whole list is refreshed when it appears
        // or goes away.
        if (mNeedShowSecurityChat != needShowSecurityChat) {
            mNeedShowSecurityChat = needShowSecurityChat;
            notifyDataSetChanged();
        }
    }

    /**
     * Number of rows after the last message that are not messages: 1 with the encryption note,
     * else 0.
     */
    public int getChatSecuritySize() {
        return mNeedShowSecurityChat ? 1 : 0;
    }

    /**
     * Stores the member colours and turns sender names on. Returns true when a colour was added or
     * changed, so rows on screen need a redraw.
     */
    public boolean updateBubbleMember(List<BubbleMember> members) {
        boolean changed = false;
        // A null list changes nothing. An empty list also returns false and leaves sender names
        // off.
        if (members == null) {
            return false;
        }
        for (BubbleMember member : members) {
            // A member without a contact id or a colour cannot be mapped, so it neither turns
            // names on nor counts as a change.
            if (member.getContactId() == null || member.getColor() == null) {
                continue;
            }
            // The first usable member turns names on and counts as a change even when its colour
            // was already stored.
            if (!mIsNeedDisplayName) {
                setNeedDisplayName(true);
                changed = true;
            }
            Integer old = mContactsColors.get(member.getContactId());
            // Integer values are compared with equals, because two boxed colours outside the
            // small-integer cache would fail an identity check.
            if (old == null || !old.equals(member.getColor())) {
                mContactsColors.put(member.getContactId(), member.getColor());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * For lists that mix bubbles (tagged messages): every sender gets a name and a colour. Members
     * of group bubbles keep their member colour; other senders get a palette colour, once.
     */
    public void showBubbleColorForMembers(ColorManager colorManager, BubbleManager bubbleManager) {
        // Names are turned on first, so getColorFor reads mContactsColors even for senders who end
        // up with a palette colour.
        setNeedDisplayName(true);
        Map<Long, Bubble> bubbles = new HashMap<>();
        for (Message message : getData()) {
            Long contactId = message.getContactId();
            // Own messages, messages without a sender and senders that already have a colour are
            // skipped, so a sender is coloured only once per call and keeps that colour across
            // calls.
            if (contactId == null || message.getIsMy() || mContactsColors.get(contactId) != null) {
                continue;
            }
            Bubble bubble = bubbles.get(message.getBubbleId());
            // The map also stores a null result, and containsKey tells a cached null apart from a
            // bubble not looked up yet. Each bubble id therefore hits bubbleManager once per call.
            if (bubble == null && !bubbles.containsKey(message.getBubbleId())) {
                bubble = bubbleManager.getBubble(message.getBubbleId());
                bubbles.put(message.getBubbleId(), bubble);
                if (bubble != null && BubbleType.GROUP.equals(bubble.getType())) {
                    // For a group bubble this loads colours for all its members at once. The
                    // returned change flag is not used here.
                    updateBubbleMember(bubble.getBubbleMemberList());
                }
            }
            // Checked again because updateBubbleMember may have just given this contact its member
            // colour; only senders still missing one get a random palette colour.
            if (mContactsColors.get(contactId) == null) {
                // No redraw is requested here either; rows take the new colours when they are next
                // bound.
                mContactsColors.put(contactId, colorManager.getRandomMemberColor());
            }
        }
    }

    /**
     * Forwards to the audio delegate, which starts the voice message.
     */
    public void play(Message message) {
        for (ChatAdapterDelegate delegate : mDelegates) {
            // Every audio delegate in the list receives the call, not only the first.
            if (delegate instanceof ChatAudioAdapterDelegateImpl) {
                ((ChatAudioAdapterDelegateImpl) delegate).play(message);
            }
        }
    }

    // ---- positions ----

    /**
     * The message at an adapter position, or null for the security row or a position outside the
     * list.
     */
    @Override
    public Message getMessage(int position) {
        List<Message> data = getData();
        // Positions at or past data.size() are where the security row sits, so getItemViewType
        // reads a null here as that row.
        if (data == null || position < 0 || position >= data.size()) {
            return null;
        }
        return data.get(position);
    }

    /**
     * The adapter position of a message, or RecyclerView.NO_POSITION.
     */
    public int getMessagePos(Message message) {
        // indexOf compares with equals and returns -1 when the message is absent, the same value
        // as RecyclerView.NO_POSITION.
        return getData().indexOf(message);
    }

    @Override
    public int getItemCount() {
        // The security row adds one position after the last message when shown.
        return super.getItemCount() + getChatSecuritySize();
    }

    public void notifyAdapterDataSetChanged() {
        notifyDataSetChanged();
    }

    /**
     * Reports rows added to the data. An insert that starts at or past the end of the messages
     * (such as one made with the old item count) is placed right after the last message, before
     * the security row.
     */
    public void notifyAdapterItemRangeInserted(int positionStart, int itemCount) {
        // Expects the data to already hold the new rows. With 10 messages after adding 2 and
        // positionStart 10, this gives min(10, 8) = 8, so the insert is reported at 8 and 9, ahead
        // of the security row. A negative result is raised to 0.
        int start = Math.max(0, Math.min(positionStart, getData().size() - itemCount));
        notifyItemRangeInserted(start, itemCount);
        // The row above the insert may now show or hide its sender.
        if (start + itemCount < getData().size()) {
            // isNeedShowNameAndAvatarForMessage compares a row with the one above it, so the first
            // old row after the inserted block is rebound against its new neighbour. When the
            // block ends the data there is nothing to rebind.
            notifyItemChanged(start + itemCount);
        }
    }

    // ---- unread divider ----

    public boolean hasUnreadMessageView() {
        return getUnreadMessagesPosition() != RecyclerView.NO_POSITION;
    }

    /**
     * Position of the unread divider, or RecyclerView.NO_POSITION.
     */
    public int getUnreadMessagesPosition() {
        List<Message> data = getData();
        // A linear scan that returns the first divider found; every caller pays for a full pass
        // when there is none.
        for (int i = 0; i < data.size(); i++) {
            if (AttachmentType.UNREAD_COUNT.equals(data.get(i).getAttachmentType())) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * True while a received message has not been read yet.
     */
    public boolean hasUnreadMessages() {
        for (Message message : getData()) {
            // The divider is itself a received message, so it is excluded or it would always count
            // as unread.
            if (!message.getIsMy() && MessageStatus.RECEIVED.equals(message.getStatus())
                    && !AttachmentType.UNREAD_COUNT.equals(message.getAttachmentType())) {
                return true;
            }
        }
        return false;
    }

    public void removeUnreadMessagesView() {
        int position = getUnreadMessagesPosition();
        if (position != RecyclerView.NO_POSITION) {
            // The data is changed before the notify, so RecyclerView sees a list that already
            // matches the removal.
            getData().remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Rebinds the row of a message; a non-null payload lets its delegate redraw only part of it.
     * Returns false when the message is not in the list.
     */
    public boolean updateProgressForMessage(Message message, Object payload) {
        // Found by equals, so a different instance that equals the stored message still gets its
        // row refreshed.
        int position = getData().indexOf(message);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        if (payload != null) {
            // The payload reaches the three-argument onBindViewHolder, where the delegate redraws
            // only part of the row.
            notifyItemChanged(position, payload);
        } else {
            notifyItemChanged(position);
        }
        return true;
    }

    // ---- ShowNameProvider ----

    @Override
    public boolean isSingleBubble() {
        return BubbleType.SINGLE.equals(mBubbleType);
    }

    /**
     * The sender's name and avatar show on the first message of a run: a message from the same
     * sender on the same day right above it hides them.
     */
    @Override
    public boolean isNeedShowNameAndAvatarForMessage(Message message, int position) {
        // The first row, and positions with no message above them in the data, always show the
        // sender.
        if (position <= 0 || position > getData().size()) {
            return true;
        }
        Message previous = getData().get(position - 1);
        // Names are grouped only between two received messages; your own message on either side
        // breaks the run.
        if (previous.getIsMy() || message.getIsMy()) {
            return true;
        }
        AttachmentType previousType = previous.getAttachmentType();
        // A system line or the unread divider in between starts a new run, so the sender shows
        // again below it.
        if (AttachmentType.SYSTEM.equals(previousType) || AttachmentType.UNREAD_COUNT.equals(previousType)) {
            return true;
        }
        // For example, two messages from contact 5 on the same day hide the name on the lower one.
        // A message from contact 7 in between, or a null sender above, shows it.
        if (previous.getContactId() == null || !previous.getContactId().equals(message.getContactId())) {
            return true;
        }
        // A missing time on either message counts as a new day and shows the name.
        return previous.getTime() == null || message.getTime() == null
                || !DateTimeUtils.isSameDay(previous.getTime(), message.getTime());
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public int getItemViewType(int position) {
        Message message = getMessage(position);
        // Every position past the data is taken as the security row; getItemCount adds at most one
        // such position.
        if (message == null) {
            return ChatViewTypes.VIEW_TYPE_CHAT_SECURITY;
        }
        // The divider is checked before the delegates, so no delegate is ever offered an
        // UNREAD_COUNT message.
        if (AttachmentType.UNREAD_COUNT.equals(message.getAttachmentType())) {
            return ChatViewTypes.VIEW_TYPE_UNREAD_MESSAGES;
        }
        for (ChatAdapterDelegate delegate : mDelegates) {
            if (delegate.isCanHandle(message)) {
                return delegate.getTypeOf(message);
            }
        }
        logger.error("no delegate for message {}, type {}", message.getId(), message.getAttachmentType());
        // -1 is a type that onCreateViewHolder answers with the zero-height fallback row, unless
        // some delegate claims it.
        return -1;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The adapter's own row types are handled before the delegate lookup and never enter
        // mMapViewTypeDelegate.
        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_CHAT_SECURITY:
                return new ChatSecurityHolder(createSecurityView(parent));
            case ChatViewTypes.VIEW_TYPE_UNREAD_MESSAGES:
                return new UnreadMessagesHolder(createUnreadView(parent));
        }

        ChatAdapterDelegate delegate = mMapViewTypeDelegate.get(viewType);
        if (delegate == null) {
            for (ChatAdapterDelegate adapterDelegate : mDelegates) {
                // The int overload of isCanHandle is used here, unlike the message overload in
                // getItemViewType.
                if (adapterDelegate.isCanHandle(viewType)) {
                    delegate = adapterDelegate;
                    mMapViewTypeDelegate.put(viewType, delegate);
                    break;
                }
            }
        }
        if (delegate != null) {
            ChatViewHolder holder = delegate.createViewHolder(parent, viewType);
            // A delegate that claims the type but returns no holder also falls through to the
            // empty row.
            if (holder != null) {
                return holder;
            }
        }
        // RecyclerView must not get null: an unknown row shows empty.
        logger.error("no view for type {}", viewType);
        View empty = new View(parent.getContext());
        // Zero height and full width, so an unhandled row takes no space in the list.
        empty.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return new ChatViewHolder(empty);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        if (holder instanceof ChatSecurityHolder) {
            // The listener is set on every bind, because the security holder carries no listener
            // of its own.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mChatListener.onSecurityChatClick();
                }
            });
            return;
        }
        // Safe after the security check, since only that row lies past the data.
        Message message = getItemAtPosition(position);
        if (holder instanceof UnreadMessagesHolder) {
            UnreadMessagesHolder unreadHolder = (UnreadMessagesHolder) holder;
            if (unreadHolder.systemMessageTextView != null) {
                // The divider shows whatever text was stored in the synthetic message. The id
                // given in createUnreadView marks the view, and a holder without the text view is
                // skipped.
                unreadHolder.systemMessageTextView.setText(message.getText());
            }
            return;
        }
        // Date dividers are not built by this adapter, so a holder of that class passes through
        // untouched.
        if (holder instanceof DateDividerHolder) {
            return;
        }

        // Lazy relations (contact, tags) resolve through the session.
        message.__setDaoSession(mDaoSession);
        // Delegates read the sender colour from the holder.
        holder.color = getColorFor(message);

        ChatAdapterDelegate delegate = findDelegateFor(holder);
        if (delegate != null) {
            delegate.bindView(message, holder, position);
        }

        if (message.getContact() != null) {
            // atBottom is true only for the last message. With 20 messages, position 19 gives true
            // and 18 gives false.
            mChatListener.onMessageDisplayed(message, position == getData().size() - 1);
        }
    }

    /**
     * A non-empty payload list is a partial update; rows the adapter draws itself have nothing to
     * refresh for it.
     */
    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position, List<Object> payloads) {
        // An empty list means RecyclerView asked for a full bind, so the full path runs, with
        // colour and the displayed callback.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        if (holder instanceof ChatSecurityHolder || holder instanceof DateDividerHolder
                || holder instanceof UnreadMessagesHolder) {
            return;
        }
        // The partial path sets no sender colour and sends no displayed callback; the holder keeps
        // the colour from its last full bind.
        Message message = getItemAtPosition(position);
        message.__setDaoSession(mDaoSession);
        ChatAdapterDelegate delegate = findDelegateFor(holder);
        if (delegate != null) {
            delegate.bindView(message, holder, position, payloads);
        }
    }

    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        super.onViewRecycled(holder);
        // The first delegate that claims the holder gets the recycle call. This scans the list
        // each time and does not use mMapHolderClassDelegate.
        for (ChatAdapterDelegate delegate : mDelegates) {
            if (delegate.isCanHandle(holder)) {
                delegate.onViewRecycled(holder);
                break;
            }
        }
    }

    private ChatAdapterDelegate findDelegateFor(ChatViewHolder holder) {
        // The cache works because each delegate builds its own holder classes; if two delegates
        // claimed one holder class, the first one scanned would win for good.
        ChatAdapterDelegate delegate = mMapHolderClassDelegate.get(holder.getClass());
        if (delegate == null) {
            for (ChatAdapterDelegate adapterDelegate : mDelegates) {
                if (adapterDelegate.isCanHandle(holder)) {
                    delegate = adapterDelegate;
                    mMapHolderClassDelegate.put(holder.getClass(), delegate);
                    break;
                }
            }
        }
        return delegate;
    }

    /**
     * With sender names on, a member's own colour, or grey for someone no longer a member;
     * otherwise the bubble colour.
     */
    private int getColorFor(Message message) {
        // Example with names on: contact 5 stored as blue gets blue, contact 9 with no entry gets
        // mNotMemberColor, and a message without a contact id gets mColor.
        if (mIsNeedDisplayName) {
            Long contactId = message.getContactId();
            if (contactId != null) {
                Integer color = mContactsColors.get(contactId);
                return color != null ? color : mNotMemberColor;
            }
        }
        return mColor;
    }

    // ---- rows built in code ----

    private int dp(int value) {
        // The 0.5 rounds to the nearest pixel, e.g. 6 dp at density 2.75 is 16.5 + 0.5 = 17 px,
        // where truncation alone would give 16.
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    private View createUnreadView(ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());
        // onBindViewHolder writes the divider text into unreadHolder.systemMessageTextView, which
        // carries this id.
        textView.setId(R.id.systemMessageText);
        textView.setGravity(Gravity.CENTER);
        int padding = dp(6);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(ContextCompat.getColor(mContext, R.color.briviRioPurple));
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private View createSecurityView(ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());
        textView.setGravity(Gravity.CENTER);
        int padding = dp(12);
        textView.setPadding(padding, padding, padding, padding);
        // Fixed text; onBindViewHolder only adds the click listener for this row.
        textView.setText(R.string.encrypted_chat);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }
}
