/*
 * Adapts a list of messages for the popup chat by handing each message kind to one of a set of
 * delegates. getItemViewType asks the delegates which one accepts a message. onCreateViewHolder
 * and onBindViewHolder find the delegate by view type or by holder class and cache that match in
 * maps. Before the delegate binds, onBindViewHolder stores the bubble color for the message's
 * sender on the holder. setColor and updateBubbleMember push the bubble color and the display-name
 * flag down to every delegate derived from BasePopupChatAdapterDelegate.
 */
package com.brivirio.messenger.module.popup.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.SystemAttachmentManager;
import com.brivirio.messenger.module.audio.SoundPlayerManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.popup.adapter.delegate.BasePopupChatAdapterDelegate;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatAdapterDelegate;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatAudioAdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatContactAdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatContinuousVideoAdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatFileAdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatImageAdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatLocationAdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatPollAdapterDelegate;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatStickerAdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatStickerV2AdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatSystemMessageAdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatTextAdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.delegate.PopupChatVideoAdapterDelegateImpl;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Acts as the ShowNameProvider passed to every delegate, so delegates can ask it about the bubble
 * type and name display.
 */
public class PopupChatAdapter extends ArrayRecyclerAdapter<Message, PopupChatViewHolder>
        implements ShowNameProvider {

    private final Logger logger = LoggerProvider.getLogger(getClass());

    /**
     * This is the default color. onBindViewHolder uses it when display names are off or the
     * message has no contact id.
     */
    private int mColor;
    /**
     * This is switched on only through updateBubbleMember, and nothing here switches it back off.
     */
    private boolean mIsNeedDisplayName;
    /**
     * The set is a HashSet, so its iteration order is not the order in which delegates are added.
     * When several delegates accept the same message, insertion order does not decide which one is
     * asked first.
     */
    private final Set<PopupChatAdapterDelegate> mDelegates = new HashSet<>();
    /**
     * Maps a contact id to that member's color. updateBubbleMember adds entries and overwrites
     * existing ids; entries are never removed here.
     */
    private LongSparseArray<Integer> mContactsColors = new LongSparseArray();
    /**
     * Caches the delegate found for each view type, so the delegate scan runs once per type.
     */
    private final Map<Integer, PopupChatAdapterDelegate> mMapViewTypeDelegate = new HashMap<>();
    /**
     * Caches the delegate found for each holder runtime class, which assumes one delegate per
     * holder class.
     */
    private final Map<Class, PopupChatAdapterDelegate> mMapHolderClassDelegate = new HashMap<>();
    private DaoSession mDaoSession;
    /**
     * This color is used for a message whose contact id has no entry in mContactsColors.
     */
    private int mNotMemberColor;
    private BubbleType mBubbleType;

    public PopupChatAdapter(
            List<Message> items,
            Context context,
            DaoSession daoSession,
            SettingsHelper settingsHelper,
            ChatAdapter.ChatListener chatListener,
            SoundPlayerManager soundPlayerManager,
            SystemAttachmentManager systemAttachmentManager,
            FileDownloadManager fileDownloadManager,
            MessageManager messageManager,
            BubbleType bubbleType) {
        super(items);
        // The poll manager comes from the application singleton and is passed only to the poll
        // delegate.
        var pollManager = BriviRioApplication.getInstance().getCoreService().getPollManager();

        mBubbleType = bubbleType;
        var styleUtils = StyleUtils.getInstance();

        mDaoSession = daoSession;

        mNotMemberColor = ContextCompat.getColor(context, BubbleColor.IS_NOT_MEMBER.getColorResId());

        // Every delegate receives this adapter as its ShowNameProvider and shares the same
        // managers and settings helper.
        mDelegates.add(
                new PopupChatTextAdapterDelegateImpl(
                        context, chatListener, styleUtils, settingsHelper, this, messageManager));
        mDelegates.add(
                new PopupChatStickerAdapterDelegateImpl(
                        context, chatListener, styleUtils, settingsHelper, this, messageManager));
        mDelegates.add(
                new PopupChatStickerV2AdapterDelegateImpl(
                        context, chatListener, styleUtils, settingsHelper, this, messageManager));
        mDelegates.add(
                new PopupChatImageAdapterDelegateImpl(
                        context,
                        chatListener,
                        styleUtils,
                        settingsHelper,
                        messageManager,
                        fileDownloadManager,
                        this));
        mDelegates.add(
                new PopupChatVideoAdapterDelegateImpl(
                        context,
                        chatListener,
                        styleUtils,
                        settingsHelper,
                        messageManager,
                        fileDownloadManager,
                        this));
        mDelegates.add(
                new PopupChatContinuousVideoAdapterDelegateImpl(
                        context,
                        chatListener,
                        styleUtils,
                        settingsHelper,
                        messageManager,
                        fileDownloadManager,
                        this));
        mDelegates.add(
                new PopupChatSystemMessageAdapterDelegateImpl(
                        context,
                        chatListener,
                        styleUtils,
                        settingsHelper,
                        systemAttachmentManager,
                        this,
                        messageManager));
        mDelegates.add(
                new PopupChatLocationAdapterDelegateImpl(
                        context, chatListener, styleUtils, settingsHelper, this, messageManager));
        mDelegates.add(
                new PopupChatTextAdapterDelegateImpl(
                        context, chatListener, styleUtils, settingsHelper, this, messageManager));
        mDelegates.add(
                new PopupChatAudioAdapterDelegateImpl(
                        context,
                        chatListener,
                        styleUtils,
                        settingsHelper,
                        fileDownloadManager,
                        messageManager,
                        soundPlayerManager,
                        this));

        mDelegates.add(
                new PopupChatContactAdapterDelegateImpl(
                        context, chatListener, styleUtils, settingsHelper, this, messageManager));

        mDelegates.add(
                new PopupChatPollAdapterDelegate(
                        context,
                        chatListener,
                        styleUtils,
                        settingsHelper,
                        this,
                        pollManager,
                        messageManager));
        mDelegates.add(
                new PopupChatFileAdapterDelegateImpl(
                        context,
                        styleUtils,
                        settingsHelper,
                        chatListener,
                        this,
                        fileDownloadManager,
                        messageManager));
    }

    /**
     * Stores the color and forwards it to each base-class delegate. Delegates that do not extend
     * BasePopupChatAdapterDelegate keep their own color.
     */
    public void setColor(int mColor) {
        this.mColor = mColor;
        for (PopupChatAdapterDelegate adapterDelegate : mDelegates) {
            if (adapterDelegate instanceof BasePopupChatAdapterDelegate) {
                ((BasePopupChatAdapterDelegate) adapterDelegate).setColor(mColor);
            }
        }
    }

    /**
     * Same forwarding as setColor, applied to the display-name flag.
     */
    private void setNeedDisplayName(boolean mIsNeedDisplayName) {
        this.mIsNeedDisplayName = mIsNeedDisplayName;

        for (PopupChatAdapterDelegate adapterDelegate : mDelegates) {
            if (adapterDelegate instanceof BasePopupChatAdapterDelegate) {
                ((BasePopupChatAdapterDelegate) adapterDelegate).setNeedDisplayName(mIsNeedDisplayName);
            }
        }
    }

    /**
     * Each member switches name display on and records its color. An empty list leaves both the
     * flag and the map unchanged. Example: a member with contact id 5 and color C gives
     * mContactsColors {5: C}, and the flag becomes true.
     */
    public void updateBubbleMember(List<BubbleMember> members) {
        for (BubbleMember member : members) {
            setNeedDisplayName(true);
            mContactsColors.put(member.getContactId(), member.getColor());
        }
    }

    /**
     * Returns the type chosen by the first accepting delegate in set iteration order.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = getItemAtPosition(position);

        for (PopupChatAdapterDelegate adapterDelegate : mDelegates) {
            if (adapterDelegate.isCanHandle(message)) {
                return adapterDelegate.getTypeOf(message);
            }
        }

        // NO_VIEW_TYPE (-1) is returned when no delegate accepts the message.
        return PopupChatAdapterDelegate.NO_VIEW_TYPE;
    }

    /**
     * On a cache miss, the delegates are scanned by view type and the match is cached. If no
     * delegate matches, an error is logged and null is returned.
     */
    @Override
    public PopupChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PopupChatAdapterDelegate delegate = mMapViewTypeDelegate.get(viewType);

        if (delegate == null) {
            for (PopupChatAdapterDelegate adapterDelegate : mDelegates) {
                if (adapterDelegate.isCanHandle(viewType)) {
                    mMapViewTypeDelegate.put(viewType, adapterDelegate);
                    delegate = adapterDelegate;
                    break;
                }
            }
        }

        if (delegate != null) {
            return delegate.createViewHolder(parent, viewType);
        }

        logger.error("no view for type {}", viewType);
        return null;
    }

    /**
     * Only the first delegate that accepts the holder receives the recycle callback.
     */
    @Override
    public void onViewRecycled(PopupChatViewHolder holder) {
        super.onViewRecycled(holder);
        for (PopupChatAdapterDelegate delegate : mDelegates) {
            if (delegate.isCanHandle(holder)) {
                delegate.onViewRecycled(holder);
                return;
            }
        }
    }

    @Override
    public void onBindViewHolder(PopupChatViewHolder holder, int position) {
        Message message = getItemAtPosition(position);
        // The adapter's DAO session is attached to the message before any delegate reads it.
        message.__setDaoSession(mDaoSession);

        // Example with names on: contact 7 stored with color C gives C, and contact 9 with no
        // entry gives mNotMemberColor. A null contact id, or names off, keeps mColor.
        int color = mColor;
        if (mIsNeedDisplayName) {
            Long contactId = message.getContactId();
            if (contactId != null) {
                Integer lastColor = mContactsColors.get(contactId);
                color = lastColor != null ? lastColor : mNotMemberColor;
            }
        }
        // BasePopupChatAdapterDelegate.bindView reads holder.color to pass it to the member and
        // reply binding.
        holder.color = color;

        PopupChatAdapterDelegate delegate = mMapHolderClassDelegate.get(holder.getClass());
        if (delegate == null) {
            for (PopupChatAdapterDelegate adapterDelegate : mDelegates) {
                if (adapterDelegate.isCanHandle(holder)) {
                    mMapHolderClassDelegate.put(holder.getClass(), adapterDelegate);
                    delegate = adapterDelegate;
                    break;
                }
            }
        }

        // A holder that no delegate accepts is left unbound without any message.
        if (delegate != null) {
            delegate.bindView(message, holder, position);
        }
    }

    /**
     * The base delegate calls this to choose centered or vertically centered gravity for the
     * message area.
     */
    @Override
    public boolean isSingleBubble() {
        return BubbleType.SINGLE.equals(mBubbleType);
    }

    /**
     * The message is forwarded to every audio delegate in the set.
     */
    public void play(Message message) {

        for (PopupChatAdapterDelegate popupChatAdapterDelegate : mDelegates) {
            if (popupChatAdapterDelegate instanceof PopupChatAudioAdapterDelegateImpl) {
                ((PopupChatAudioAdapterDelegateImpl) popupChatAdapterDelegate).play(message);
            }
        }
    }

    /**
     * Every message shows its name and avatar, whatever its position.
     */
    @Override
    public boolean isNeedShowNameAndAvatarForMessage(Message message, int position) {
        return true;
    }
}
