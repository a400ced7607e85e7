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

/**
 * Renders system messages whose system attachment type is STICKER_PACK_GIFT as a gift card with
 * text and the pack icon, under view type 27. ChatSystemMessageAdapterDelegateImpl rejects exactly
 * these messages, so the two delegates never claim the same message.
 */
public class ChatStickerGiftAdapterDeletageImpl extends BaseChatAdapterDelegate {

    private final SystemAttachmentManager mSystemAttachmentManager;
    private final StickerManager mStickerManager;

    public ChatStickerGiftAdapterDeletageImpl(Context paramContext, ChatAdapter.ChatListener paramChatListener, StyleUtils paramStyleUtils, SettingsHelper paramSettingsHelper, SystemAttachmentManager paramSystemAttachmentManager, ShowNameProvider paramShowNameProvider, MessageManager paramMessageManager) {
        super(paramContext, paramChatListener, paramStyleUtils, paramSettingsHelper, paramShowNameProvider, paramMessageManager);
        this.mSystemAttachmentManager = paramSystemAttachmentManager;
        this.mStickerManager = BriviRioApplication.getInstance().getCoreService().getStickerManager();
    }

    @Override
    public ChatViewHolder createViewHolder(ViewGroup paramViewGroup, int viewType) {
        return new StickerGiftViewHolder(LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.list_item_chat_sticker_gift, paramViewGroup, false));
    }

    @Override
    public boolean isCanHandle(Message paramMessage) {
        if (AttachmentType.SYSTEM.equals(paramMessage.getAttachmentType())) {
            AttachmentSystem localAttachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(paramMessage);
            // A SYSTEM message whose attachment cannot be extracted is rejected here, and the
            // plain system-message delegate accepts it instead.
            if (localAttachmentSystem == null)
                return false;
            if (SystemAttachmentType.STICKER_PACK_GIFT.equals(localAttachmentSystem.getSystemAttachmentType()))
                return true;
        }
        return false;
    }

    public boolean isCanHandle(ChatViewHolder paramChatViewHolder) {
        return paramChatViewHolder instanceof StickerGiftViewHolder;
    }

    public void bindView(Message paramMessage, ChatViewHolder paramChatViewHolder, int position) {
        super.bindView(paramMessage, paramChatViewHolder, position);
        if ((paramChatViewHolder instanceof StickerGiftViewHolder)) {
            StickerGiftViewHolder localStickerGiftViewHolder = (StickerGiftViewHolder) paramChatViewHolder;
            AttachmentSystem localAttachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(paramMessage);
            // May return null. The text below is still set, but the click handler and icon are
            // only set when the pack data is present.
            SystemAttachmentStickerInternal localSystemAttachmentStickerInternal = this.mSystemAttachmentManager.extractAttachmentStickerInternal(localAttachmentSystem);
            localStickerGiftViewHolder.text.setText(this.mSystemAttachmentManager.formatMessageText(localAttachmentSystem));
            if (localSystemAttachmentStickerInternal != null) {
                localStickerGiftViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View paramView) {
                        // The pack id captured at bind time is the one opened, even if the holder
                        // is later rebound.
                        ChatStickerGiftAdapterDeletageImpl.this.mChatListener.onOpenStickerPack(localSystemAttachmentStickerInternal.getPackId());
                    }
                });
                // Looked up by server id in the local sticker store. When the pack is not stored
                // locally, the icon is cleared.
                StickerPack localStickerPack = this.mStickerManager.getStickerPackByServerId(localSystemAttachmentStickerInternal.getPackId());
                if (localStickerPack != null)
                    Glide.with(BriviRioApplication.getInstance()).load(localStickerPack.getIconLink()).into(localStickerGiftViewHolder.image);
                else
                    Glide.with(BriviRioApplication.getInstance()).load((String) null).into(localStickerGiftViewHolder.image);
            } else {
                Glide.with(BriviRioApplication.getInstance()).load((String) null).into(localStickerGiftViewHolder.image);
            }
        }
    }

    /**
     * Must stay in step with isCanHandle(int): a message is typed 27 only under the same
     * conditions isCanHandle(Message) accepts it, and -1 means this delegate does not handle it.
     */
    public int getTypeOf(Message paramMessage) {
        if (AttachmentType.SYSTEM.equals(paramMessage.getAttachmentType())) {
            AttachmentSystem localAttachmentSystem = (AttachmentSystem) MessageUtils.extractAttachment(paramMessage);
            if (localAttachmentSystem == null)
                return -1;
            if (SystemAttachmentType.STICKER_PACK_GIFT.equals(localAttachmentSystem.getSystemAttachmentType()))
                return ChatViewTypes.VIEW_TYPE_STICKER_PACK_GIFT;
        }
        return -1;
    }

    @Override
    public boolean isCanHandle(int viewType) {
        return ChatViewTypes.VIEW_TYPE_STICKER_PACK_GIFT == viewType;
    }
}
