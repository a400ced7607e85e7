/*
 * Builds an info dialog whose arguments carry the request code, a fixed title, the given text as
 * subtitle and an OK label for the second button.
 */
package com.brivirio.messenger.module.poll;

import android.os.Bundle;
import android.view.View;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class PollInfoDialog extends AbstractDialogFragment {

    public static PollInfoDialog newInstance(String info, int requestCode) {
        PollInfoDialog fragment = new PollInfoDialog();
        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putInt("arg_key_dialog_title_res", R.string.info);
        args.putString("arg_key_dialog_subtitle", info);
        args.putInt("arg_key_button2_text_res", R.string.button_ok);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The dialog has no extra content view, so there is no data to build.
     */
    @Override
    protected View initContentView() {
        return null;
    }

    @Override
    protected Bundle buildData(View extraView) {
        return null;
    }
}
