/*
 * Binds contact-card attachments in the popup chat list. Each bind clears the row's attachment
 * container and inflates a fresh contact layout. The name is filled from the parsed
 * AttachmentContact, and the avatar too when it has one. The action text, the add button and the
 * name each get a listener from getAttachClickListener with its own action code. The message
 * check, holder check, view type and view-type check all use the single contact type.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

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
import com.brivirio.messenger.module.popup.adapter.holder.PopupBaseMessageHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberContactViewHolder;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;

@SuppressWarnings("unchecked")
public class PopupChatContactAdapterDelegateImpl extends BasePopupChatAdapterDelegate {

    public PopupChatContactAdapterDelegateImpl(Context context, ChatAdapter.ChatListener listener, StyleUtils styleUtils,
                                               SettingsHelper settingsHelper,  ShowNameProvider showNameProvider, MessageManager messageManager) {
        super(context, styleUtils, settingsHelper, listener, showNameProvider, messageManager);
    }

    /**
     * viewType is ignored and a contact holder is always built, so routing relies on
     * isCanHandle(int).
     */
    @Override
    public PopupChatViewHolder createViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popup_chat_member_message, parent, false);
        return new PopupMemberContactViewHolder(view);
    }

    @Override
    public boolean isCanHandle(Message message) {
        // Calling equals on the constant means a null attachment type yields false instead of
        // throwing.
        return AttachmentType.CONTACT.equals(message.getAttachmentType());
    }

    @Override
    public boolean isCanHandle(PopupChatViewHolder holder) {
        // instanceof also accepts subclasses of the contact holder.
        return holder instanceof PopupMemberContactViewHolder;
    }

    @Override
    public void bindView(Message message, PopupChatViewHolder holder, int position) {
        super.bindView(message, holder, position);

        if (holder instanceof PopupBaseMessageHolder) {

            PopupBaseMessageHolder baseHolder = (PopupBaseMessageHolder) holder;

            ViewGroup attachView = baseHolder.mMessageAttachmentView;

            // A holder without an attachment container keeps only what super.bindView set.
            if (attachView == null)
                return;

            // Clearing first stops a recycled row from showing one contact card per bind.
            attachView.removeAllViews();

            if (message.getAttachmentType() == AttachmentType.NONE){
                attachView.setVisibility(View.GONE);
                return;
            }

            // The layout is inflated fresh on every bind, so views from a recycled row never carry
            // over an old avatar or listener.
            View contactAttachView = LayoutInflater.from(mContext).inflate(R.layout.content_attachment_contact, null, false);

            ImageView contactAvatar = (ImageView) contactAttachView.findViewById(R.id.attachmentContactAvatar);

            TextView contactName = (TextView) contactAttachView.findViewById(R.id.attachmentContactName);

            TextView textAction = (TextView) contactAttachView.findViewById(R.id.sendMessage);

            View addContact = contactAttachView.findViewById(R.id.addContact);

            // The cast throws ClassCastException if the parsed attachment is not a contact.
            // isCanHandle(Message) admits only CONTACT messages.
            AttachmentContact attachmentContact = (AttachmentContact) MessageUtils.extractAttachment(message);

            contactName.setText(attachmentContact.getName());

            // The image loader runs only for a non-blank avatar. Otherwise the ImageView keeps its
            // layout default.
            if (StringUtils.isNotBlank(attachmentContact.getAvatar())) {
                BriviRioApplication.getImageLoader().displayImage(attachmentContact.getAvatar(), contactAvatar);
            }


            // The code passed to getAttachClickListener tells the actions apart: 1 sends a message
            // to a BriviRio contact and 4 invites a non-BriviRio contact. Adding the contact passes 2
            // and tapping the name passes 3.
            if (attachmentContact.getIsBriviRio()) {
                textAction.setText(mContext.getText(R.string.contact_send_message));
                textAction.setOnClickListener(getAttachClickListener(message, null, position, 1));
            } else {
                textAction.setText(mContext.getText(R.string.contact_invite));
                textAction.setOnClickListener(getAttachClickListener(message, null, position, 4));
            }

            // These two listeners are set for every contact, whether or not it is a BriviRio
            // contact.
            addContact.setOnClickListener(getAttachClickListener(message, null, position, 2));
            contactName.setOnClickListener(getAttachClickListener(message, null, position, 3));

            // Attached after every view and listener is set, then made visible, which undoes a
            // GONE from an earlier bind of a NONE message.
            attachView.addView(contactAttachView);
            attachView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getTypeOf(Message message) {
        // Any other attachment type gives -1.
        if (AttachmentType.CONTACT.equals(message.getAttachmentType())){
            return PopupViewTypes.VIEW_TYPE_MEMBER_CONTACT_MESSAGE;
        }
        return -1;
    }

    @Override
    public boolean isCanHandle(int viewType) {
        // Matches the only type that getTypeOf returns for contacts.
        return viewType == PopupViewTypes.VIEW_TYPE_MEMBER_CONTACT_MESSAGE;
    }

}
