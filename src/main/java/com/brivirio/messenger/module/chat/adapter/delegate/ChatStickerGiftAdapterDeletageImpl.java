/*
 * Renders system messages whose attachment is a sticker-pack gift as a text row with the pack's
 * icon. The adapter routes a message here through getTypeOf or isCanHandle(Message), builds the
 * row with createViewHolder, and fills it in bindView. bindView formats the text and reads the
 * pack id through SystemAttachmentManager, then looks the pack up in StickerManager to get its
 * icon. Tapping the row opens the pack through the chat listener. Together with
 * ChatSystemMessageAdapterDelegateImpl it covers every SYSTEM message: that delegate takes each
 * one that this delegate rejects.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.extension.attachment.AttachmentSystem;
import com.brivirio.messenger.core.extension.attachment.SystemAttachmentStickerInternal;
import com.brivirio.messenger.core.extension.attachment.SystemAttachmentType;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.StickerManager;
import com.brivirio.messenger.core.manager.SystemAttachmentManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.StickerGiftViewHolder;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.bumptech.glide.Glide;

public class ChatStickerGiftAdapterDeletageImpl extends BaseChatAdapterDelegate {

    /**
     * Used in bindView to format the row text and to pull the sticker pack id out of the system
     * attachment.
     */
    private final SystemAttachmentManager mSystemAttachmentManager;
    private final StickerManager mStickerManager;

    public ChatStickerGiftAdapterDeletageImpl(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils, SettingsHelper settingsHelper, SystemAttachmentManager systemAttachmentManager, ShowNameProvider showNameProvider, MessageManager messageManager) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
        this.mSystemAttachmentManager = systemAttachmentManager;
        // The sticker manager is taken from the application singleton's core service, not from the
        // constructor, so the application and its core service must exist before this delegate is
        // built.
        this.mStickerManager = BriviRioApplication.getInstance().getCoreService().getStickerManager();
    }

    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new StickerGiftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_sticker_gift, parent, false));
    }

    @Override
    public boolean isCanHandle(Message message) {
        // Only SYSTEM messages qualify. A message whose attachment cannot be extracted returns
        // false here, so the system-message delegate takes it instead.
        if (AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
            AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
            if (attachmentSystem == null)
                return false;
            if (SystemAttachmentType.STICKER_PACK_GIFT.equals(attachmentSystem.getSystemAttachmentType()))
                return true;
        }
        return false;
    }

    public boolean isCanHandle(ChatViewHolder holder) {
        return holder instanceof StickerGiftViewHolder;
    }

    /**
     * The base bind runs first. A holder of any other type is left untouched after that base step.
     */
    public void bindView(Message message, ChatViewHolder holder, int position) {
        super.bindView(message, holder, position);
        if ((holder instanceof StickerGiftViewHolder)) {
            StickerGiftViewHolder giftHolder = (StickerGiftViewHolder) holder;
            AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
            // This may be null. In that case no click listener is set and the icon is cleared.
            SystemAttachmentStickerInternal stickerInternal = this.mSystemAttachmentManager.extractAttachmentStickerInternal(attachmentSystem);
            giftHolder.text.setText(this.mSystemAttachmentManager.formatMessageText(attachmentSystem));
            if (stickerInternal != null) {
                giftHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View paramView) {
                        ChatStickerGiftAdapterDeletageImpl.this.mChatListener.onOpenStickerPack(stickerInternal.getPackId());
                    }
                });
                // Looked up by server id in the local sticker store. When the pack is not stored
                // locally, the icon is cleared.
                StickerPack stickerPack = this.mStickerManager.getStickerPackByServerId(stickerInternal.getPackId());
                // Example: a gift for a pack that is not in the local store gets a tappable row
                // with an empty icon. The pack id is still passed to onOpenStickerPack.
                if (stickerPack != null)
                    Glide.with(BriviRioApplication.getInstance()).load(stickerPack.getIconLink()).into(giftHolder.image);
                else
                    Glide.with(BriviRioApplication.getInstance()).load((String) null).into(giftHolder.image);
            } else {
                // Loading null into the view replaces any earlier Glide request on it, so a
                // recycled row does not show the previous gift's icon.
                Glide.with(BriviRioApplication.getInstance()).load((String) null).into(giftHolder.image);
            }
        }
    }

    /**
     * This mirrors isCanHandle(Message). It returns -1 for every message this delegate does not
     * draw, including a SYSTEM message with no extractable attachment.
     */
    public int getTypeOf(Message message) {
        if (AttachmentType.SYSTEM.equals(message.getAttachmentType())) {
            AttachmentSystem attachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(message);
            if (attachmentSystem == null)
                return -1;
            if (SystemAttachmentType.STICKER_PACK_GIFT.equals(attachmentSystem.getSystemAttachmentType()))
                return ChatViewTypes.VIEW_TYPE_STICKER_PACK_GIFT;
        }
        return -1;
    }

    /**
     * This pairs with createViewHolder, which ignores viewType and always builds a
     * StickerGiftViewHolder. Only the gift type may reach it.
     */
    @Override
    public boolean isCanHandle(int viewType) {
        return ChatViewTypes.VIEW_TYPE_STICKER_PACK_GIFT == viewType;
    }
}
