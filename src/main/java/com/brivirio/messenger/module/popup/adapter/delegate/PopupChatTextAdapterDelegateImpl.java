/*
 * Handles plain messages that carry no attachment in the popup chat, leaving all binding and
 * recycling to the base delegate. getTypeOf, isCanHandle(Message) and isCanHandle(int) all key on
 * the NONE attachment type and the member message view type.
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
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberMessageViewHolder;
import com.brivirio.messenger.utils.StyleUtils;

/**
 * 익스텐션이 없는 메세지 아이템 핸들러
 */
public class PopupChatTextAdapterDelegateImpl extends BasePopupChatAdapterDelegate {

    public PopupChatTextAdapterDelegateImpl(Context context,
                                            ChatAdapter.ChatListener chatListener,
                                            StyleUtils styleUtils,
                                            SettingsHelper settingsHelper,
                                            ShowNameProvider showNameProvider,
                                            MessageManager messageManager) {
        super(context, styleUtils, settingsHelper, chatListener, showNameProvider, messageManager);
    }

    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Every call builds a member message holder whatever the view type.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_popup_chat_member_message, parent, false);
        return new PopupMemberMessageViewHolder(view);
    }

    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.NONE.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(PopupChatViewHolder viewHolder) {
        // This is an exact class match, not instanceof, so an instance of a subclass of
        // PopupMemberMessageViewHolder is not claimed here.
        return viewHolder.getClass().equals(PopupMemberMessageViewHolder.class);
    }

    @Override
    public void bindView(Message message, PopupChatViewHolder viewHolder, int position) {
        // All text binding comes from the base delegate; this override adds nothing to it.
        super.bindView(message, viewHolder, position);
    }

    @Override
    public void onViewRecycled(PopupChatViewHolder viewHolder) {
        // Recycling also goes entirely to the base delegate.
        super.onViewRecycled(viewHolder);

    }

    @Override
    public int getTypeOf(Message message) {
        // Plain messages map to the member message type whatever the sender, unlike polls, which
        // are split by sender; other attachment types give -1.
        if(AttachmentType.NONE.equals(message.getAttachmentType())){
            return PopupViewTypes.VIEW_TYPE_MEMBER_MESSAGE;
        }
        return -1;
    }

    @Override
    public boolean isCanHandle(int typeOf) {
        return typeOf == PopupViewTypes.VIEW_TYPE_MEMBER_MESSAGE;
    }

}
