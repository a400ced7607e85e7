/*
 * Renders chat messages that carry a contact card. It maps them to a "my" or "member" view type
 * and creates plain message holders without attachment content. On each bind it clears the
 * attachment container and inflates a new card with the contact's name and, when present, avatar.
 * Clicks on the card go through the base class's getAttachClickListener with one of four codes
 * defined here, so the handler can tell send, invite, add and info apart.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.extension.attachment.AttachmentContact;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.BaseMessageHolder;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberContactViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyContactViewHolder;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;

public class ChatContactAdapterDelegateImpl extends BaseChatAdapterDelegate {

    /**
     * Click codes passed as the last argument to getAttachClickListener; the four values must stay
     * distinct for the handler to tell the buttons apart.
     */
    public static final int ATTACH_CLICK_CONTACT_SEND = 1;
    public static final int ATTACH_CLICK_CONTACT_ADD = 2;
    public static final int ATTACH_CLICK_CONTACT_INFO = 3;
    public static final int ATTACH_CLICK_CONTACT_INVITE = 4;

    public ChatContactAdapterDelegateImpl(Context context,
                                          ChatAdapter.ChatListener chatListener,
                                          StyleUtils styleUtils,
                                          SettingsHelper settingsHelper,

                                          ShowNameProvider showNameProvider,
                                          MessageManager messageManager
    ) {
        super(context, chatListener, styleUtils, settingsHelper, showNameProvider, messageManager);
    }

    @Override
    public boolean isCanHandle(int messageViewType) {
        return messageViewType == ChatViewTypes.VIEW_TYPE_MY_CONTACT ||
                messageViewType == ChatViewTypes.VIEW_TYPE_MEMBER_CONTACT;
    }

    @Override
    public boolean isCanHandle(Message message) {
        return AttachmentType.CONTACT.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(ChatViewHolder holder) {
        return holder instanceof MyContactViewHolder ||
                holder instanceof MemberContactViewHolder;
    }

    @Override
    public void bindView(final Message message, final ChatViewHolder holder, final int position) {
        // The base class binds the shared message parts; the code below rebuilds only the contact
        // card.
        super.bindView(message, holder, position);

        if (holder instanceof BaseMessageHolder) {

            BaseMessageHolder baseMessageHolder = (BaseMessageHolder) holder;

            final ViewGroup messageAttachmentView = baseMessageHolder.mMessageAttachmentView;
            // Without an attachment container the holder gets only the base binding.
            if (messageAttachmentView == null) {
                return;
            }

            // Holders are reused, so the old card must be removed first; otherwise each rebind
            // would stack another card.
            messageAttachmentView.removeAllViews();
            // Guards against a message without an attachment by hiding the container and skipping
            // the card.
            if (message.getAttachmentType() == AttachmentType.NONE) {
                messageAttachmentView.setVisibility(View.GONE);
                return;
            }

            // Inflated fresh on each bind, so no avatar or listener from an earlier message can
            // carry over.
            View attach = LayoutInflater.from(mContext).inflate(R.layout.content_attachment_contact, messageAttachmentView, false);

            ImageView attachmentContactAvatar = attach.findViewById(R.id.attachmentContactAvatar);
            TextView attachmentContactName = attach.findViewById(R.id.attachmentContactName);
            TextView sendMessage = attach.findViewById(R.id.sendMessage);
            View addContact = attach.findViewById(R.id.addContact);

            // The cast assumes that a CONTACT message always yields an AttachmentContact.
            AttachmentContact contact = (AttachmentContact) MessageUtils.extractAttachment(message);
            attachmentContactName.setText(contact.getName());

            // A blank avatar skips the image loader, so the avatar view keeps whatever the new
            // layout sets.
            if (StringUtils.isNotBlank(contact.getAvatar())) {
                BriviRioApplication.getImageLoader().displayImage(contact.getAvatar(), attachmentContactAvatar);
            }

            // The same button sends a message to BriviRio contacts and invites all others, with a
            // matching click code.
            if (contact.getIsBriviRio()) {

                sendMessage.setText(mContext.getText(R.string.contact_send_message));
                sendMessage.setOnClickListener(getAttachClickListener(message, null, position, ATTACH_CLICK_CONTACT_SEND));
            } else {

                sendMessage.setText(mContext.getText(R.string.contact_invite));
                sendMessage.setOnClickListener(getAttachClickListener(message, null, position, ATTACH_CLICK_CONTACT_INVITE));
            }

            // Add and info clicks are wired the same way whether or not the contact is on
            // BriviRio.
            addContact.setOnClickListener(getAttachClickListener(message, null, position, ATTACH_CLICK_CONTACT_ADD));
            attachmentContactName.setOnClickListener(getAttachClickListener(message, null, position, ATTACH_CLICK_CONTACT_INFO));

            // The card is added and the container shown only after all fields and listeners are
            // set.
            messageAttachmentView.addView(attach);
            messageAttachmentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * No attachment content is inflated here; bindView builds the card on each bind. An unknown
     * view type returns null.
     */
    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {

        ChatViewHolder chatViewHolder = null;

        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_MY_CONTACT:
                View my = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_my_message, parent, false);
                chatViewHolder = new MyContactViewHolder(my);
                break;

            case ChatViewTypes.VIEW_TYPE_MEMBER_CONTACT:
                View member = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_member_message, parent, false);
                chatViewHolder = new MemberContactViewHolder(member);
                break;
        }

        return chatViewHolder;
    }

    /**
     * Returns -1 for any non-contact message, so callers can tell that this delegate does not
     * apply.
     */
    @Override
    public int getTypeOf(Message message) {

        if (AttachmentType.CONTACT.equals(message.getAttachmentType())) {
            return message.getIsMy() ? ChatViewTypes.VIEW_TYPE_MY_CONTACT :
                    ChatViewTypes.VIEW_TYPE_MEMBER_CONTACT;
        }

        return -1;
    }
}
