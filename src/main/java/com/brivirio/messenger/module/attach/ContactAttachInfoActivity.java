/*
 * Shows a contact that arrived as a message attachment and offers three actions on it: adding it
 * to the device contacts, starting a chat on one of its phones, or inviting it by SMS. start
 * passes the AttachmentContact as a serializable extra, and onCreate reads it back. displayContact
 * renders the contact's values and chooses which of the send and invite buttons to show. Both
 * buttons open a ContactItemFragment phone picker tagged with a request code, and the picked phone
 * comes back through onExtraViewClick, where that code selects between an SMS intent and a new
 * chat.
 */
package com.brivirio.messenger.module.attach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.extension.attachment.AttachmentContact;
import com.brivirio.messenger.core.extension.attachment.ContactItem;
import com.brivirio.messenger.core.extension.attachment.ContactType;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.PhoneUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.util.ArrayList;

/**
 * Activity that display info about contact, that was attached to message
 *
 */

public class ContactAttachInfoActivity extends BaseActivity
        implements AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * The two request codes tell the picker dialogs apart when their results reach
     * onExtraViewClick.
     */
    private static final int REQUEST_SEND_MESSAGE_TO_CONTACT = 100;

    private static final int REQUEST_INVITE_CONTACT = 101;

    /**
     * The key is prefixed with the class name to keep it distinct from other extras.
     */
    private static final String ARG_KEY_ATTACHMENT_CONTACT =
            "ContactAttachInfoActivity.ARG_KEY_ATTACHMENT_CONTACT";

    @Bind(R.id.avatar)
    protected ImageView mAvatar;

    @Bind(R.id.name)
    protected TextView mName;

    @Bind(R.id.contacts)
    protected LinearLayout mContactsView;

    @Bind(R.id.addContactButton)
    protected Button mAddContactButton;

    @Bind(R.id.sendMessageButton)
    protected Button mSendMessageButton;

    @Bind(R.id.inviteContactButton)
    protected Button mInviteContactButton;

    private LayoutInflater mLayoutInflater;

    /**
     * Kept so that onAddContactClick can reuse the contact after displayContact has run.
     */
    private AttachmentContact mAttachmentContact;

    public static void start(AttachmentContact attachmentContact, Context context) {
        Intent intent = new Intent(context, ContactAttachInfoActivity.class);
        intent.putExtra(ARG_KEY_ATTACHMENT_CONTACT, attachmentContact);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_contact_info);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_attached_contact_info);

        mLayoutInflater = getLayoutInflater();
        mAttachmentContact = (AttachmentContact)getIntent().getSerializableExtra(ARG_KEY_ATTACHMENT_CONTACT);
        displayContact(mAttachmentContact);
    }

    private void displayContact(final AttachmentContact attachmentContact) {
        mName.setText(attachmentContact.getName());
        mContactsView.removeAllViews();
        String avatarUrl = attachmentContact.getAvatar();
        if(StringUtils.isNotBlank(avatarUrl)) {
            BriviRioApplication.getImageLoader().displayImage(avatarUrl, mAvatar);
        }
        // Every contact item gets a row. Phones are formatted with phoneFormatConsiderFormat,
        // emails are shown as they are, and other types get an empty row.
        for (ContactItem contactItem : attachmentContact.getContacts()) {
            View v = mLayoutInflater
                    .inflate(R.layout.list_item_contact_value, mContactsView, false);
            ImageView contactTypeIcon = (ImageView)v.findViewById(R.id.contactTypeIcon);
            TextView contactValueView = (TextView)v.findViewById(R.id.contactValue);
            switch (contactItem.getType()) {
                case EMAIL:
                    contactTypeIcon.setImageResource(R.drawable.ic_email_normal_vector);
                    contactValueView.setText(contactItem.getValue());
                    break;
                case PHONE:
                    contactTypeIcon.setImageResource(R.drawable.ic_phone_normal_vector);
                    contactValueView.setText(PhoneUtil.phoneFormatConsiderFormat(contactItem.getValue()));
                    break;
                default:
                    break;
            }
            mContactsView.addView(v);
        }
        // Exactly one of the send and invite buttons is visible, depending on whether the contact
        // is a BriviRio user.
        boolean briviRioUser = attachmentContact.getIsBriviRio();
        mSendMessageButton.setVisibility(briviRioUser ? View.VISIBLE : View.GONE);
        mInviteContactButton.setVisibility(briviRioUser ? View.GONE : View.VISIBLE);
        // ButterKnife.bind ran earlier in onCreate, so this listener replaces the one the binder
        // attached for onSendMessageClick.
        mSendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> phones = new ArrayList<>();
                for (ContactItem contactItem : attachmentContact.getContacts()) {
                    // Only phones marked as BriviRio are offered for chat. The invite picker offers
                    // the remaining phones. Either list may be empty.
                    if(ContactType.PHONE.equals(contactItem.getType()) && contactItem.isBriviRio()) {
                        phones.add(contactItem.getValue());
                    }
                }
                // The contact name is passed in so that it comes back together with the picked
                // phone and can be used to start the chat.
                ContactItemFragment contactMenu = ContactItemFragment.newInstance(
                        REQUEST_SEND_MESSAGE_TO_CONTACT,
                        getString(R.string.contact_send_message),
                        phones,
                        attachmentContact.getName()
                );
                contactMenu
                        .show(getSupportFragmentManager(), "SEND_MESSAGE_TO_CONTACT");
            }
        });
        mInviteContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> phones = new ArrayList<>();
                for (ContactItem contactItem : attachmentContact.getContacts()) {
                    // This is the complement of the send filter: only phones not marked as
                    // BriviRio are offered for an invite.
                    if(ContactType.PHONE.equals(contactItem.getType()) && !contactItem.isBriviRio()) {
                        phones.add(contactItem.getValue());
                    }
                }
                ContactItemFragment contactMenu = ContactItemFragment.newInstance(
                        REQUEST_INVITE_CONTACT,
                        getString(R.string.contact_invite),
                        phones,
                        attachmentContact.getName()
                );
                contactMenu
                        .show(getSupportFragmentManager(), "INVITE_CONTACT_TO_BRIVIRIO");
            }
        });
    }

    @OnClick(R.id.addContactButton)
    protected void onAddContactClick() {
        // The contacts manager builds the add-contact intent from the name, items and avatar. The
        // activity finishes right after launching it, so pressing back does not return here.
        startActivity(getCoreService().getContactsManager()
                .createIntentForAddContact(
                        mAttachmentContact.getName(),
                        mAttachmentContact.getContacts(),
                        mAttachmentContact.getAvatar()
                ));
        finish();
    }

    @OnClick(R.id.sendMessageButton)
    protected void onSendMessageClick() {

    }

    /**
     * Neither dialog button callback does anything; only onExtraViewClick acts on the picker's
     * result.
     */
    @Override
    public void onButtonOneClick(int requestCode, Bundle data) {
    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle data) {
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {
        // The request code decides the action: an invite opens an SMS intent for the phone, and a
        // send starts a chat; any other code is ignored.
        switch (requestCode) {
            case REQUEST_INVITE_CONTACT:
                String phone = ContactItemFragment.getPhoneFromData(data);
                AndroidUtil.showSMSIntent(this, phone);
                break;
            case REQUEST_SEND_MESSAGE_TO_CONTACT:
                phone = ContactItemFragment.getPhoneFromData(data);
                final String name = ContactItemFragment.getNameFromData(data);
                // Every non-digit character is stripped, so "+1 (555) 010-2030" becomes
                // "15550102030".
                final String finalPhone = phone.replaceAll("[^0-9]", "");

                // Posting runs the chat start after the current callback returns, on the looper of
                // the thread that created this Handler.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // startChatWith supplies a bubble for the phone and name, and the chat is
                        // opened on top of this activity, which stays in the back stack.
                        Bubble bubble = getCoreService().getBubbleManager().startChatWith(finalPhone, name);
                        Intent intent = BaseChatActivity.prepareFor(ContactAttachInfoActivity.this, bubble);
                        startActivity(intent);
                    }
                });
                break;
        }
    }
}
