/*
 * Renders each SYSTEM message that is not a sticker-pack gift as a single text row, including
 * SYSTEM messages whose attachment cannot be extracted. The row text comes from
 * SystemAttachmentManager.formatMessageText, and an empty text hides the whole row. getTypeOf and
 * isCanHandle(Message) are the complement of the gift delegate's checks, so each SYSTEM message
 * goes to exactly one of the two. bindView also resets the click listener, so a reused row does
 * not keep a handler from an earlier message.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.extension.attachment.AttachmentSystem;
import com.brivirio.messenger.core.extension.attachment.SystemAttachmentStickerInternal;
import com.brivirio.messenger.core.extension.attachment.SystemAttachmentType;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.SystemAttachmentManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ChatAdapterDelegate;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.SystemMessageHolder;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;

public class ChatSystemMessageAdapterDelegateImpl extends BaseChatAdapterDelegate implements ChatAdapterDelegate {

    private final SystemAttachmentManager mSystemAttachmentManager;

    public ChatSystemMessageAdapterDelegateImpl(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils, SettingsHelper settingsHelper, SystemAttachmentManager systemAttachmentManager, ShowNameProvider showNameProvider, MessageManager messageManager) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
        this.mSystemAttachmentManager = systemAttachmentManager;
    }

    /**
     * The order of the switch labels does not matter. Only VIEW_TYPE_SYSTEM_MESSAGE builds a
     * holder, and every other type gets null.
     */
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            default:
                return null;
            case ChatViewTypes.VIEW_TYPE_SYSTEM_MESSAGE:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_system_message, parent, false);
                return new SystemMessageHolder(view);
        }
    }

    public boolean isCanHandle(Message message) {
        if (AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
            AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
            // A SYSTEM message with no extractable attachment is still claimed here. bindView then
            // shows it with its text view hidden.
            if (attachmentSystem == null)
                return true;
            return !SystemAttachmentType.STICKER_PACK_GIFT.equals(attachmentSystem.getSystemAttachmentType());
        }
        return false;
    }

    public boolean isCanHandle(ChatViewHolder holder) {
        return holder instanceof SystemMessageHolder;
    }

    public void bindView(Message message, ChatViewHolder holder, int position) {
        super.bindView(message, holder, position);
        // The unchecked cast relies on the adapter binding only holders that passed
        // isCanHandle(holder) to this delegate.
        final SystemMessageHolder systemMessageHolder = (SystemMessageHolder) holder;
        AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
        if (attachmentSystem == null) {
            // In this branch only the text view is hidden. The row's own visibility and its click
            // listener are not changed.
            systemMessageHolder.systemMessageTextView.setVisibility(View.GONE);
        } else {
            String str = this.mSystemAttachmentManager.formatMessageText(attachmentSystem);
            // Example: if formatMessageText returns an empty string, both the row and its text
            // view become GONE. A non-empty string makes both VISIBLE.
            systemMessageHolder.itemView.setVisibility(!TextUtils.isEmpty(str) ? View.VISIBLE : View.GONE);
            systemMessageHolder.systemMessageTextView.setVisibility(!TextUtils.isEmpty(str) ? View.VISIBLE : View.GONE);
            systemMessageHolder.systemMessageTextView.setText(str);
            // Only gift attachments with a readable pack id get a click that opens the pack. Every
            // other case clears the listener with null, so a reused row does not open a pack from
            // an earlier message.
            if (SystemAttachmentType.STICKER_PACK_GIFT.equals(attachmentSystem.getSystemAttachmentType())) {
                final SystemAttachmentStickerInternal systemAttachmentStickerInternal = this.mSystemAttachmentManager.extractAttachmentStickerInternal(attachmentSystem);
                if (systemAttachmentStickerInternal != null) {
                    systemMessageHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View paramView) {
                            ChatSystemMessageAdapterDelegateImpl.this.mChatListener.onOpenStickerPack(systemAttachmentStickerInternal.getPackId());
                        }
                    });
                } else {
                    systemMessageHolder.itemView.setOnClickListener(null);
                }
            } else {
                systemMessageHolder.itemView.setOnClickListener(null);
            }
        }
    }

    /**
     * Returns VIEW_TYPE_SYSTEM_MESSAGE for SYSTEM messages that are either unreadable or not
     * gifts. It returns -1 for gifts and for every non-SYSTEM message.
     */
    public int getTypeOf(Message message) {
        if (AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
            AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
            if (attachmentSystem == null)
                return ChatViewTypes.VIEW_TYPE_SYSTEM_MESSAGE;
            if (SystemAttachmentType.STICKER_PACK_GIFT.equals(attachmentSystem.getSystemAttachmentType()))
                return -1;
            return ChatViewTypes.VIEW_TYPE_SYSTEM_MESSAGE;
        }
        return -1;
    }

    public boolean isCanHandle(int viewType) {
        return ChatViewTypes.VIEW_TYPE_SYSTEM_MESSAGE == viewType;
    }

    /**
     * This override is empty and does not call the base onViewRecycled, so the base class's
     * recycle step is skipped for system rows.
     */
    public void onViewRecycled(ChatViewHolder holder) {
    }
}
