/*
 * Builds a dialog from a request code and a phone number. newInstance stores a title resource, the
 * number as a literal subtitle string and a create-new label for the second button in the
 * arguments, for AbstractDialogFragment to read.
 */
package com.brivirio.messenger.module.safety.publickey;

import android.os.Bundle;
import android.view.View;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class PublicKeyDialog extends AbstractDialogFragment {
    public static final String ARG_KEY_PIN = "arg_key_pin";

    public static PublicKeyDialog newInstance(int requestCode, String phoneNumber) {
        PublicKeyDialog dialog = new PublicKeyDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("arg_key_request_code", requestCode);
        bundle.putInt("arg_key_dialog_title_res", R.string.public_key_dialog_title);
        // Unlike the "_res" keys, this key carries the text itself rather than a string resource
        // id.
        bundle.putString("arg_key_dialog_subtitle", phoneNumber);
        bundle.putInt("arg_key_button2_text_res", R.string.public_key_dialog_create_new_button);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected Bundle buildData(View v) {
        return null;
    }

    @Override
    protected View initContentView() {
        // Supplies no custom content view of its own.
        return null;
    }
}
