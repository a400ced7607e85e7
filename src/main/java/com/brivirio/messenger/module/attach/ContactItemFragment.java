/*
 * Shows a dialog listing phone numbers as tappable rows; tapping a row closes the dialog with a
 * bundle holding that raw number and the contact name. newInstance stores the request code, title,
 * phones and name in the fragment arguments. initContentView builds one row per phone from those
 * arguments, and callers unpack the result with getPhoneFromData and getNameFromData. buildData
 * always returns null, so the base dialog's own buttons send back no data and only a row tap
 * produces a result.
 */
package com.brivirio.messenger.module.attach;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.utils.PhoneUtil;

import java.util.ArrayList;

public class ContactItemFragment extends AbstractDialogFragment {

    private static final String ARG_KEY_PHONES = "arg_key_contact_phones";

    private static final String ARG_KEY_CONTACT_NAME = "arg_key_contact_name";

    /**
     * This key is used only in the result bundle, never in the arguments.
     */
    private static final String ARG_KEY_SELECTED_PHONE = "arg_selected_phone";

    public static ContactItemFragment newInstance(
            int requestCode, String title, ArrayList<String> phones, String contactName) {
        ContactItemFragment fragment = new ContactItemFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("arg_key_request_code", requestCode);
        bundle.putString("arg_key_dialog_title", title);
        bundle.putString(ARG_KEY_CONTACT_NAME, contactName);
        // initContentView iterates this list, so an empty list gives a dialog with no rows.
        bundle.putStringArrayList(ARG_KEY_PHONES, phones);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static String getPhoneFromData(Bundle data) {
        return data.getString(ARG_KEY_SELECTED_PHONE);
    }

    /**
     * The name is returned under the same key that the arguments use.
     */
    public static String getNameFromData(Bundle data) {
        return data.getString(ARG_KEY_CONTACT_NAME);
    }

    @Override
    protected Bundle buildData(View contentView) {
        return null;
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.content_dialog_bubble_menu, null);
        final String name = getArguments().getString(ARG_KEY_CONTACT_NAME);
        // The number is formatted only for display; the bundle sent back holds the phone exactly
        // as it was passed in.
        for (final String phone : getArguments().getStringArrayList(ARG_KEY_PHONES)) {
            View itemView = inflater.inflate(R.layout.list_item_contact_item, v, false);
            TextView contactItem = (TextView)itemView.findViewById(R.id.contactItem);
            contactItem.setText(PhoneUtil.phoneFormat(phone));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString(ARG_KEY_SELECTED_PHONE, phone);
                    bundle.putString(ARG_KEY_CONTACT_NAME, name);
                    // closeWithData hands the bundle to the base dialog, which delivers it to the
                    // listener.
                    closeWithData(bundle);
                }
            });
            v.addView(itemView);
        }
        return v;
    }
}
