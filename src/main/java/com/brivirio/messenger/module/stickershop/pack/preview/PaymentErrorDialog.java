/*
 * Builds the error dialog for a failed sticker payment by putting a request code and string
 * resource ids for title, subtitle and button into the fragment arguments; it supplies no content
 * view of its own and returns no result data for any button.
 */
package com.brivirio.messenger.module.stickershop.pack.preview;

import android.os.Bundle;
import android.view.View;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class PaymentErrorDialog extends AbstractDialogFragment {

    public static PaymentErrorDialog newInstance(int requestCode) {
        PaymentErrorDialog paymentErrorDialog = new PaymentErrorDialog();

        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putInt("arg_key_dialog_title_res", R.string.sticker_pay_error_title);
        args.putInt("arg_key_dialog_subtitle_res", R.string.sticker_pay_error_sub_title);
        // Only the second button gets a label here, and no first-button key is set, unlike the tag
        // dialogs that set both.
        args.putInt("arg_key_button2_text_res", R.string.ok);
        paymentErrorDialog.setArguments(args);

        return paymentErrorDialog;
    }

    @Override
    protected View initContentView() {
        return null;
    }

    @Override
    protected Bundle buildData(View view) {
        return null;
    }
}
