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

/**
 * Renders every SYSTEM message except sticker-pack gifts, under view type 9. A message whose
 * system attachment cannot be extracted still counts as a system message here.
 */
public class ChatSystemMessageAdapterDelegateImpl extends BaseChatAdapterDelegate implements ChatAdapterDelegate {

    private final SystemAttachmentManager mSystemAttachmentManager;

    public ChatSystemMessageAdapterDelegateImpl(Context paramContext, ChatAdapter.ChatListener paramChatListener, StyleUtils paramStyleUtils, SettingsHelper paramSettingsHelper, SystemAttachmentManager paramSystemAttachmentManager, ShowNameProvider paramShowNameProvider, MessageManager paramMessageManager) {
        super(paramContext, paramChatListener, paramStyleUtils, paramSettingsHelper, paramShowNameProvider, paramMessageManager);
        this.mSystemAttachmentManager = paramSystemAttachmentManager;
    }

    public ChatViewHolder createViewHolder(ViewGroup paramViewGroup, int viewType) {
        switch (viewType) {
            default:
                return null;
            case ChatViewTypes.VIEW_TYPE_SYSTEM_MESSAGE:
                View localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.list_item_chat_system_message, paramViewGroup, false);
                return new SystemMessageHolder(localView);
        }
    }

    public boolean isCanHandle(Message paramMessage) {
        if (AttachmentType.SYSTEM.equals(paramMessage.getAttachmentType())) {
            AttachmentSystem localAttachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(paramMessage);
            // With no extractable attachment, the message is accepted here and bound with its text
            // hidden.
            if (localAttachmentSystem == null)
                return true;
            // Gifts are rejected so that ChatStickerGiftAdapterDeletageImpl handles them instead.
            return !SystemAttachmentType.STICKER_PACK_GIFT.equals(localAttachmentSystem.getSystemAttachmentType());
        }
        return false;
    }

    public boolean isCanHandle(ChatViewHolder paramChatViewHolder) {
        return paramChatViewHolder instanceof SystemMessageHolder;
    }

    public void bindView(Message paramMessage, ChatViewHolder paramChatViewHolder, int position) {
        super.bindView(paramMessage, paramChatViewHolder, position);
        final SystemMessageHolder systemMessageHolder = (SystemMessageHolder) paramChatViewHolder;
        AttachmentSystem localAttachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(paramMessage);
        // Only the text view is hidden in this case. The item view's visibility is left unchanged.
        if (localAttachmentSystem == null) {
            systemMessageHolder.systemMessageTextView.setVisibility(View.GONE);
        } else {
            String str = this.mSystemAttachmentManager.formatMessageText(localAttachmentSystem);
            // Empty or null formatted text hides the whole row as well as the text view, so no
            // blank system row takes up space.
            systemMessageHolder.itemView.setVisibility(!TextUtils.isEmpty(str) ? View.VISIBLE : View.GONE);
            systemMessageHolder.systemMessageTextView.setVisibility(!TextUtils.isEmpty(str) ? View.VISIBLE : View.GONE);
            systemMessageHolder.systemMessageTextView.setText(str);
            if (SystemAttachmentType.STICKER_PACK_GIFT.equals(localAttachmentSystem.getSystemAttachmentType())) {
                final SystemAttachmentStickerInternal systemAttachmentStickerInternal = this.mSystemAttachmentManager.extractAttachmentStickerInternal(localAttachmentSystem);
                if (systemAttachmentStickerInternal != null) {
                    systemMessageHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View paramView) {
                            ChatSystemMessageAdapterDelegateImpl.this.mChatListener.onOpenStickerPack(systemAttachmentStickerInternal.getPackId());
                        }
                    });
                } else {
                    // Listeners are always reset when no pack is linked. A recycled holder would
                    // otherwise keep a listener that opens another message's pack.
                    systemMessageHolder.itemView.setOnClickListener(null);
                }
            } else {
                systemMessageHolder.itemView.setOnClickListener(null);
            }
        }
    }

    public int getTypeOf(Message paramMessage) {
        if (AttachmentType.SYSTEM.equals(paramMessage.getAttachmentType())) {
            AttachmentSystem localAttachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(paramMessage);
            if (localAttachmentSystem == null)
                return ChatViewTypes.VIEW_TYPE_SYSTEM_MESSAGE;
            // -1 leaves gift messages to the gift delegate's type 27. This must stay in step with
            // isCanHandle(Message).
            if (SystemAttachmentType.STICKER_PACK_GIFT.equals(localAttachmentSystem.getSystemAttachmentType()))
                return -1;
            return ChatViewTypes.VIEW_TYPE_SYSTEM_MESSAGE;
        }
        return -1;
    }

    public boolean isCanHandle(int viewType) {
        return ChatViewTypes.VIEW_TYPE_SYSTEM_MESSAGE == viewType;
    }

    public void onViewRecycled(ChatViewHolder paramChatViewHolder) {
    }
}
