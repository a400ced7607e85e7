/*
 * Renders STICKERV2 attachment messages in one of two layouts, one for the user's own messages and
 * one for other members' messages. getTypeOf picks the layout from getIsMy, createViewHolder
 * inflates it, and bindView fills in the time, sticker, selection state and listeners.
 * onViewRecycled cancels the sticker image load. The listeners read state kept by the base
 * delegate (mChatListener, mIsMultiChoiceMode, mSelectedMessages, mColor) when they are triggered.
 * Tapping another member's sticker either opens the message attachment or opens its pack,
 * depending on how the local pack is classified.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.extension.attachment.AttachmentStickerV2;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.StickerManager;
import com.brivirio.messenger.module.chat.ChatHelper;
import com.brivirio.messenger.module.chat.MessageCheckedLayout;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ChatAdapterDelegate;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberStickerV2Holder;
import com.brivirio.messenger.module.chat.adapter.holder.MyStickerV2Holder;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StickerUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.bumptech.glide.Glide;

public class ChatStickerV2AdapterDelegateImpl extends BaseChatAdapterDelegate implements ChatAdapterDelegate {

    /**
     * This is read only by the member-sticker click handler, which looks up the sticker's pack by
     * server id when the row is tapped.
     */
    private StickerManager mStickerManager;

    public ChatStickerV2AdapterDelegateImpl(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils, SettingsHelper settingsHelper, ShowNameProvider showNameProvider, MessageManager messageManager) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
        this.mStickerManager = BriviRioApplication.getInstance().getCoreService().getStickerManager();
    }

    /**
     * Returns null for any viewType other than the two sticker types. Callers should first check
     * isCanHandle(int).
     */
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_MY_STICKER_V2_MESSAGE:
                View myView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_sticker, parent, false);
                return new MyStickerV2Holder(myView);
            case ChatViewTypes.VIEW_TYPE_MEMBER_STICKER_V2_MESSAGE:
                View memberView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_member_sticker, parent, false);
                return new MemberStickerV2Holder(memberView);
        }
        return null;
    }

    /**
     * Every STICKERV2 message is accepted whoever sent it. The split between own and member
     * layouts happens in getTypeOf.
     */
    public boolean isCanHandle(Message message) {
        return AttachmentType.STICKERV2.equals(message.getAttachmentType());
    }

    public boolean isCanHandle(ChatViewHolder holder) {
        return ((holder instanceof MyStickerV2Holder)) || ((holder instanceof MemberStickerV2Holder));
    }

    public void bindView(final Message message, ChatViewHolder holder, final int position) {
        super.bindView(message, holder, position);
        if ((holder instanceof MyStickerV2Holder)) {
            MyStickerV2Holder myStickerHolder = (MyStickerV2Holder) holder;
            // The cast assumes that extractAttachment yields an AttachmentStickerV2 for every
            // STICKERV2 message.
            final AttachmentStickerV2 attachmentStickerV2 = (AttachmentStickerV2) MessageUtils.extractAttachment(message);
            myStickerHolder.mMessageTimeView.setText(DateTimeUtils.getFormatIntervalForChat(message.getTime()));
            ChatHelper.setStatusDrawable(message.getStatus(), myStickerHolder.mMessageStatusView, this.mContext);
            StickerUtils.loadStickerIfNeed(myStickerHolder.stickerView, attachmentStickerV2);
            ((MessageCheckedLayout) myStickerHolder.itemView).setColor(this.mColor);
            // Returning true consumes the long press, so the row's click listener does not also
            // fire for it.
            myStickerHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View paramView) {
                    ChatStickerV2AdapterDelegateImpl.this.mChatListener.onMessageLongClick(message, position);
                    return true;
                }
            });
            myStickerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View paramView) {
                    // mIsMultiChoiceMode is read when the tap happens, not when the row is bound.
                    // A mode change therefore takes effect without rebinding the row.
                    if (ChatStickerV2AdapterDelegateImpl.this.mIsMultiChoiceMode) {
                        ChatStickerV2AdapterDelegateImpl.this.mChatListener.onMessageChecked(message, position);
                    } else {
                        ChatStickerV2AdapterDelegateImpl.this.mChatListener.onMessageAttachClick(message, position, -1, null);
                    }
                }
            });
            // When no selection set exists, the checked state of the row is left unchanged.
            if (this.mSelectedMessages != null)
                ((Checkable) myStickerHolder.itemView).setChecked(this.mSelectedMessages.contains(message));
        } else if ((holder instanceof MemberStickerV2Holder)) {
            MemberStickerV2Holder memberStickerHolder = (MemberStickerV2Holder) holder;
            final AttachmentStickerV2 attachmentStickerV2 = (AttachmentStickerV2) MessageUtils.extractAttachment(message);
            ChatHelper.setMemberAvatar(message.getContact(), memberStickerHolder.mAvatarView, memberStickerHolder.mContactShortNameView, memberStickerHolder.color);
            // The single-bubble flag hides both the avatar and the short-name view. If it is off,
            // the short name shows only when the contact has no avatar URL. Example: no avatar URL
            // and not single bubble gives a visible avatar and a visible short name. An avatar URL
            // with not single bubble gives a visible avatar and a hidden short name.
            boolean mIsSingleBubble = this.mShowNameProvider.isSingleBubble();
            if (StringUtils.isNotBlank(AvatarUtils.getCurrentAvatarUrl(message.getContact())) || mIsSingleBubble)
                memberStickerHolder.mContactShortNameView.setVisibility(View.GONE);
            else
                memberStickerHolder.mContactShortNameView.setVisibility(View.VISIBLE);
            if (this.mShowNameProvider.isSingleBubble()) {
                memberStickerHolder.mContactShortNameView.setVisibility(View.GONE);
            }
            memberStickerHolder.mAvatarView.setVisibility(mIsSingleBubble ? View.GONE : View.VISIBLE);
            memberStickerHolder.mMessageTimeView.setText(DateTimeUtils.getFormatIntervalForChat(message.getTime()));
            // The time label of a member's message gets a background based on the holder's color.
            // The own-message branch does not set it.
            setMemberTimeBackground(memberStickerHolder.mMessageTimeView, memberStickerHolder.color);
            StickerUtils.loadStickerIfNeed(memberStickerHolder.stickerView, attachmentStickerV2);
            // This listener null-checks mChatListener. The other listeners in this class call it
            // directly.
            memberStickerHolder.mAvatarView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View paramView) {
                    if (ChatStickerV2AdapterDelegateImpl.this.mChatListener != null)
                        ChatStickerV2AdapterDelegateImpl.this.mChatListener.onMessageContactAvatarClick(message, position);
                }
            });
            ((MessageCheckedLayout) memberStickerHolder.itemView).setColor(this.mColor);
            memberStickerHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View paramView) {
                    ChatStickerV2AdapterDelegateImpl.this.mChatListener.onMessageLongClick(message, position);
                    return true;
                }
            });
            memberStickerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View paramView) {
                    if (ChatStickerV2AdapterDelegateImpl.this.mIsMultiChoiceMode) {
                        ChatStickerV2AdapterDelegateImpl.this.mChatListener.onMessageChecked(message, position);
                    } else {
                        // The pack is looked up at tap time, so a pack stored after the row was
                        // bound is still found. A pack that is free or payed leads to the
                        // attachment click. A stored pack that is neither leads to
                        // onOpenStickerPack. An unknown pack falls back to the attachment click.
                        StickerPack stickerPack = ChatStickerV2AdapterDelegateImpl.this.mStickerManager.getStickerPackByServerId(attachmentStickerV2.getStickerPackId());
                        if (stickerPack != null) {
                            if (StickerUtils.isFree(stickerPack) || StickerUtils.isPayed(stickerPack)) {
                                ChatStickerV2AdapterDelegateImpl.this.mChatListener.onMessageAttachClick(message, position, -1, null);
                                return;
                            }
                            ChatStickerV2AdapterDelegateImpl.this.mChatListener.onOpenStickerPack(attachmentStickerV2.getStickerPackId());
                        } else {
                            ChatStickerV2AdapterDelegateImpl.this.mChatListener.onMessageAttachClick(message, position, -1, null);
                        }
                    }
                }
            });
            if (this.mSelectedMessages != null)
                ((Checkable) memberStickerHolder.itemView).setChecked(this.mSelectedMessages.contains(message));
        }
    }

    /**
     * The base recycle step runs first. Clearing the Glide target cancels any pending sticker
     * load, so a late image cannot land in a reused row.
     */
    public void onViewRecycled(ChatViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof MyStickerV2Holder) {
            Glide.with(this.mContext).clear(((MyStickerV2Holder) holder).stickerView);
        } else if ((holder instanceof MemberStickerV2Holder)) {
            Glide.with(this.mContext).clear(((MemberStickerV2Holder) holder).stickerView);
        }
    }

    /**
     * Returns -1 for non-sticker messages. For stickers the choice follows getIsMy: true gives the
     * own-message layout, false gives the member layout.
     */
    public int getTypeOf(Message message) {
        if (AttachmentType.STICKERV2.equals(message.getAttachmentType()))
            return message.getIsMy() ? ChatViewTypes.VIEW_TYPE_MY_STICKER_V2_MESSAGE : ChatViewTypes.VIEW_TYPE_MEMBER_STICKER_V2_MESSAGE;
        return -1;
    }

    /**
     * Accepts exactly the two view types that createViewHolder can build.
     */
    public boolean isCanHandle(int viewType) {
        return (ChatViewTypes.VIEW_TYPE_MY_STICKER_V2_MESSAGE == viewType) || (ChatViewTypes.VIEW_TYPE_MEMBER_STICKER_V2_MESSAGE == viewType);
    }
}
