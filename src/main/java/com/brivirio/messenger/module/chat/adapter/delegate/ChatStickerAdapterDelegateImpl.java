/*
 * Renders chat rows whose attachment is a sticker, with separate layouts for the user's own
 * messages and other members' messages. getTypeOf picks the view type from getIsMy,
 * createViewHolder inflates the matching layout, and bindView sets the sticker image from the
 * attachment's name, the time label, and the click, long-click and checked state. Own rows also
 * show a delivery status icon, while member rows show the sender's avatar and short name unless
 * the chat is a single bubble. Selection follows the shared multi-choice flag and selected-message
 * set kept by the base class.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.extension.attachment.AttachmentSticker;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.ChatHelper;
import com.brivirio.messenger.module.chat.MessageCheckedLayout;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ChatAdapterDelegate;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberStickerHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyStickerHolder;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StickerUtils;
import com.brivirio.messenger.utils.StyleUtils;

public class ChatStickerAdapterDelegateImpl extends BaseChatAdapterDelegate implements ChatAdapterDelegate {


    public ChatStickerAdapterDelegateImpl(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils, SettingsHelper settingsHelper,
                                          ShowNameProvider showNameProvider, MessageManager messageManager) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
    }

    /**
     * Inflates the member or own sticker layout for the given view type; any other type returns
     * null, so only types accepted by isCanHandle(int) may be passed.
     */
    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int typeOf) {
        ChatViewHolder viewHolder = null;
        View view = null;
        switch (typeOf) {
            case ChatViewTypes.VIEW_TYPE_MEMBER_STICKER_MESSAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_member_sticker, parent, false);
                viewHolder = new MemberStickerHolder(view);
                break;
            case ChatViewTypes.VIEW_TYPE_MY_STICKER_MESSAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_sticker, parent, false);
                viewHolder = new MyStickerHolder(view);
                break;
        }
        return viewHolder;
    }

    /**
     * Overridden with no work, so sticker rows do nothing on recycling and the base class's
     * recycling step is not called for them.
     */
    @Override
    public void onViewRecycled(ChatViewHolder chatViewHolder) {

    }

    /**
     * Runs the base binding first, then fills the own or member holder; listeners keep the message
     * and position given to this bind. Both branches cast itemView to MessageCheckedLayout and
     * Checkable, so the sticker layouts must use that view as their root.
     */
    @Override
    public void bindView(final Message message, final ChatViewHolder chatViewHolder, final int position) {
        super.bindView(message, chatViewHolder, position);
        if (chatViewHolder instanceof MyStickerHolder) {
            final MyStickerHolder stickerHolder = (MyStickerHolder) chatViewHolder;
            AttachmentSticker attachmentSticker = (AttachmentSticker) MessageUtils.extractAttachment(message);
            // Own rows show the send time and a status icon derived from the message status.
            stickerHolder.mMessageTimeView.setText(DateTimeUtils.getFormatIntervalForChat(message.getTime()));
            ChatHelper.setStatusDrawable(message.getStatus(), stickerHolder.mMessageStatusView, mContext);
            // The sticker image comes from a drawable resource looked up by the attachment's name,
            // not from a download.
            stickerHolder.stickerView.setImageResource(StickerUtils.getStickerDrawable(attachmentSticker.getName()));

            MessageCheckedLayout checkedLayout = (MessageCheckedLayout) stickerHolder.itemView;
            // Colours the check highlight with the base class's colour so selected rows match the
            // rest of the chat.
            checkedLayout.setColor(mColor);

            // Returning true consumes the long press, so the normal click listener does not also
            // fire.
            stickerHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mChatListener.onMessageLongClick(message, position);
                    return true;
                }
            });
            // In multi-choice mode a tap toggles selection; otherwise it reports an attachment
            // click with -1 and null as the remaining arguments.
            stickerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsMultiChoiceMode) {
                        mChatListener.onMessageChecked(message, position);
                    } else {
                        mChatListener.onMessageAttachClick(message, position, -1, null);
                    }
                }
            });
            // The checked state is set on every bind because a recycled view may still carry the
            // previous message's state; it is left untouched while no selection set exists.
            if (mSelectedMessages != null) {
                ((Checkable) stickerHolder.itemView).setChecked(mSelectedMessages.contains(message));
            }

        } else if (chatViewHolder instanceof MemberStickerHolder) {
            final MemberStickerHolder stickerHolder = (MemberStickerHolder) chatViewHolder;
            AttachmentSticker attachmentSticker = (AttachmentSticker) MessageUtils.extractAttachment(message);
            ChatHelper.setMemberAvatar(message.getContact(), stickerHolder.mAvatarView, stickerHolder.mContactShortNameView, stickerHolder.color);
            // In a single-bubble chat the avatar and short name are hidden, since there is only
            // one other sender.
            boolean isSingleBubble = mShowNameProvider.isSingleBubble();
            stickerHolder.mAvatarView.setVisibility(isSingleBubble ? View.GONE : View.VISIBLE);
            stickerHolder.mContactShortNameView.setVisibility(isSingleBubble ? View.GONE : View.VISIBLE);
            stickerHolder.mMessageTimeView.setText(DateTimeUtils.getFormatIntervalForChat(message.getTime()));
            // Member rows tint the time label's background with the holder's colour.
            setMemberTimeBackground(stickerHolder.mMessageTimeView, stickerHolder.color);
            stickerHolder.stickerView.setImageResource(StickerUtils.getStickerDrawable(attachmentSticker.getName()));

            // Only this listener checks for a missing chat listener; the long-click and click
            // listeners below call it directly.
            stickerHolder.mAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChatListener != null) {
                        mChatListener.onMessageContactAvatarClick(message, position);
                    }
                }
            });

            MessageCheckedLayout checkedLayout = (MessageCheckedLayout) stickerHolder.itemView;
            checkedLayout.setColor(mColor);

            stickerHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mChatListener.onMessageLongClick(message, position);
                    return true;
                }
            });

            stickerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsMultiChoiceMode) {
                        mChatListener.onMessageChecked(message, position);
                    } else {
                        mChatListener.onMessageAttachClick(message, position, -1, null);
                    }
                }
            });
            if (mSelectedMessages != null) {
                ((Checkable) stickerHolder.itemView).setChecked(mSelectedMessages.contains(message));
            }
        }
    }

    /**
     * Maps a STICKER message to the own or member view type by getIsMy; other attachments give -1,
     * which isCanHandle(int) rejects.
     */
    @Override
    public int getTypeOf(Message message) {
        if (AttachmentType.STICKER.equals(message.getAttachmentType())) {
            return message.getIsMy() ? ChatViewTypes.VIEW_TYPE_MY_STICKER_MESSAGE :
                    ChatViewTypes.VIEW_TYPE_MEMBER_STICKER_MESSAGE;
        }
        return -1;
    }

    /**
     * Accepts exactly the two view types getTypeOf returns, keeping the type mapping and
     * createViewHolder in step.
     */
    @Override
    public boolean isCanHandle(int typeOf) {
        return typeOf == ChatViewTypes.VIEW_TYPE_MEMBER_STICKER_MESSAGE
                || typeOf == ChatViewTypes.VIEW_TYPE_MY_STICKER_MESSAGE;
    }

    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.STICKER.equals(message.getAttachmentType());
    }

    /**
     * Matches holders by class, so only holders this delegate created are routed back to it.
     */
    @Override
    public boolean isCanHandle(ChatViewHolder chatViewHolder) {
        return chatViewHolder instanceof MyStickerHolder
                || chatViewHolder instanceof MemberStickerHolder;
    }
}
