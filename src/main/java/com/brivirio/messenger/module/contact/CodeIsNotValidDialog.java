/*
 * Creates a dialog fragment whose arguments carry the no_match title resource and a subtitle
 * resource, stored under title and subtitle keys.
 */
package com.brivirio.messenger.module.contact;

import android.os.Bundle;
import android.view.View;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class CodeIsNotValidDialog extends AbstractDialogFragment {
    public static CodeIsNotValidDialog newInstance() {
        final CodeIsNotValidDialog dialog = new CodeIsNotValidDialog();
        final Bundle bundle = new Bundle();
        bundle.putInt("arg_key_dialog_title_res", R.string.no_match);
        bundle.putInt("arg_key_dialog_subtitle_res", R.string.the_scanned_key_does_not_match_you_stored_contact);

        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected View initContentView() {
        // Returning null supplies no custom content view, and buildData likewise returns no data
        // for any view.
        return null;
    }

    @Override
    protected Bundle buildData(View view) {
        return null;
    }
}
