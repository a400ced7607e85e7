/*
 * Context menu dialog for a single contact, built on the generic menu dialog fragment. newInstance
 * stores the request code, the contact and its name as title in the arguments. onCreate reads the
 * contact back and adds a title colour. onCreateView labels the block item as block or unblock
 * from the contact's current state. getTarget hands the stored contact to the base class.
 */
package com.brivirio.messenger.module.contact;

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

public class ContactMenuDialog extends AbstractMenuDialogFragment<Contact> {

    public static final String ARG_KEY_TARGET_CONTACT = "ContactMenuDialog.ARG_KEY_TARGET_CONTACT";

    private Contact mContact;

    /**
     * The contact must be non-null, since its name becomes the dialog title here. Contact is
     * stored as a Serializable so it survives fragment recreation.
     */
    public static ContactMenuDialog newInstance(int requestCode, Contact contact) {
        final ContactMenuDialog contactMenuDialog = new ContactMenuDialog();
        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putSerializable(ARG_KEY_TARGET_CONTACT, contact);
        args.putString("arg_key_dialog_title", contact.getName());
        contactMenuDialog.setArguments(args);
        return contactMenuDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContact = (Contact) getArguments().getSerializable(ARG_KEY_TARGET_CONTACT);
        // The colour is resolved at create time because a Context is needed, which newInstance
        // does not have.
        getArguments().putInt("arg_key_dialog_title_color", ContextCompat.getColor(getContext(), R.color.briviRioPurple));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        SettingsItemView blockContact = view.findViewById(R.id.menuContactBlock);
        // The label is fixed when the view is created: it shows "unblock" for a blocked contact
        // and "block" otherwise.
        blockContact.setTitle(getString(mContact.getIsBlocked() ? R.string.menu_contact_unblock : R.string.menu_contact_block));
        return view;
    }

    @Override
    protected View initContentView() {
         // Inflated with no parent, so the base dialog decides where the content is attached.
         return (ViewGroup) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.content_dialog_contact_menu, null);
    }

    @Override
    protected Contact getTarget() {
        return mContact;
    }

}
