/*
 * Shows built-in stickers in the popup chat for messages whose attachment type is sticker.
 * getTypeOf maps such messages to the member sticker view type, and createViewHolder inflates the
 * sticker row. bindView then sets the image from a drawable chosen by the sticker's name, applies
 * the base color, and routes clicks and long clicks to the chat listener. The isCanHandle
 * overloads agree on the same attachment type, holder class and view type.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.extension.attachment.AttachmentSticker;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.MessageCheckedLayout;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberStickerViewHolder;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StickerUtils;
import com.brivirio.messenger.utils.StyleUtils;

public class PopupChatStickerAdapterDelegateImpl extends BasePopupChatAdapterDelegate {


    public PopupChatStickerAdapterDelegateImpl(Context context,
                                               ChatAdapter.ChatListener chatListener,
                                               StyleUtils styleUtils,
                                               SettingsHelper settingsHelper,
                                               ShowNameProvider showNameProvider,
                                               MessageManager messageManager) {
        super(context, styleUtils, settingsHelper, chatListener, showNameProvider, messageManager);
    }

    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // The view type is ignored and each call builds a member sticker holder, since the member
        // sticker type is the only type this delegate reports.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popup_chat_member_sticker, parent, false);
        return new PopupMemberStickerViewHolder(view);
    }

    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.STICKER.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(PopupChatViewHolder viewHolder) {
        return viewHolder instanceof PopupMemberStickerViewHolder;
    }

    @Override
    public void bindView(final Message message, PopupChatViewHolder viewHolder, final int position) {
        // The base binding runs first; only sticker holders then get the image, the color and the
        // listeners.
        super.bindView(message, viewHolder, position);
        if (viewHolder instanceof PopupMemberStickerViewHolder) {
            PopupMemberStickerViewHolder holder = (PopupMemberStickerViewHolder) viewHolder;
            // The cast relies on the sticker attachment type that isCanHandle(Message) checks.
            AttachmentSticker stickerAttachment = (AttachmentSticker) MessageUtils.extractAttachment(message);
            // The sticker name is turned into a drawable resource id, and the image view shows
            // that resource directly.
            holder.stickerView.setImageResource(StickerUtils.getStickerDrawable(stickerAttachment.getName()));
            ((MessageCheckedLayout) holder.itemView).setColor(mColor);
            // Listeners are replaced on every bind, so a reused row reports the message and
            // position of its latest bind. Returning true consumes the long press, so the click
            // listener does not also fire for it.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mChatListener.onMessageLongClick(message, position);
                    return true;
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For stickers the attach-click index argument is -1 and the extra argument is
                    // null.
                    mChatListener.onMessageAttachClick(message, position, -1, null);
                }
            });
        }

    }

    @Override
    public int getTypeOf(Message message) {
        if (AttachmentType.STICKER.equals(message.getAttachmentType())) {
            // Stickers always map to the member sticker type, whoever sent them; other attachment
            // types give -1.
            return PopupViewTypes.VIEW_TYPE_MEMBER_STICKER_MESSAGE;
        }
        return -1;
    }

    @Override
    public boolean isCanHandle(int typeOf) {
        return typeOf == PopupViewTypes.VIEW_TYPE_MEMBER_STICKER_MESSAGE;
    }
}
