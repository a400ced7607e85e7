/*
 * Shows a menu dialog for one Contact on top of AbstractMenuDialogFragment. newInstance stores the
 * request code, the contact and its name as the title in the arguments. onCreate reads the contact
 * back and adds a title colour. onCreateView then fills in the send-message row, and getTarget
 * hands the contact to the base class. getTarget returns null until onCreate has run.
 */
package com.brivirio.messenger.module.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.SettingsItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractMenuDialogFragment;
import com.brivirio.messenger.utils.ContactsUtil;

import java.text.MessageFormat;

public class ContactChatDialog extends AbstractMenuDialogFragment<Contact> {

	public static final String ARG_KEY_TARGET_CONTACT = "ContactMenuDialog.ARG_KEY_TARGET_CONTACT";
	private Contact mContact;


	public static ContactChatDialog newInstance(final int requestCode, final Contact targetContact) {
		ContactChatDialog dialog = new ContactChatDialog();
		Bundle args = new Bundle();

		args.putInt("arg_key_request_code", requestCode);
		args.putSerializable(ARG_KEY_TARGET_CONTACT, targetContact);
		args.putString("arg_key_dialog_title", targetContact.getName());
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact)getArguments().getSerializable(ARG_KEY_TARGET_CONTACT);
		// Set here rather than in newInstance because resolving the colour needs a Context, which
		// the static factory does not have.
		getArguments().putInt("arg_key_dialog_title_color", ContextCompat.getColor(getContext(), R.color.briviRioPurple));
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		SettingsItemView sendMessageItem = view.findViewById(R.id.menuContactSendMessage);
		final String contactName = ContactsUtil.getContactName(mContact);
		sendMessageItem.setTitle(MessageFormat.format(getString(R.string.contact_send_message_template), contactName));

		return view;
	}

	@Override
	protected View initContentView() {
		// Inflating with a null root means the layout's own layout_ attributes are not applied to
		// the returned view.
		return (ViewGroup) ((LayoutInflater) getContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.content_dialog_contact_chat_menu, null);
	}

	@Override
	protected Contact getTarget() {
		return mContact;
	}
}
