/*
 * Shows a title, a subtitle and a single OK button. newInstance stores these and the request code
 * in the argument bundle. initContentView and buildData both return null, so the dialog adds no
 * content view and returns no result data.
 */
package com.brivirio.messenger.module.poll;

import android.os.Bundle;
import android.view.View;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class ResultPublishedDialog extends AbstractDialogFragment {

    public static ResultPublishedDialog newInstance(final String title, final String subTitle, final int requestCode) {
        ResultPublishedDialog dialog = new ResultPublishedDialog();
        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putString("arg_key_dialog_title", title);
        args.putString("arg_key_dialog_subtitle", subTitle);
        args.putInt("arg_key_button2_text_res", R.string.button_ok);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected Bundle buildData(final View contentView) {
        return null;
    }

    @Override
    protected View initContentView() {
        return null;
    }
}
