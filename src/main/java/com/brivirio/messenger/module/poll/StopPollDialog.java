/*
 * A No/Yes dialog for stopping a poll that also shows a radio button from
 * content_dialog_stop_vote. newInstance stores the title, subtitle, request code and both button
 * labels as arguments.
 */
package com.brivirio.messenger.module.poll;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class StopPollDialog extends AbstractDialogFragment {
    public static final String ARG_KEY_DO_NOT_PUBLISH_RESULTS = "ARG_KEY_DO_NOT_PUBLISH_RESULTS";
    private RadioButton mCheckable;

    public static StopPollDialog newInstance(final String title, final String subTitle, final int requestCode) {
        final StopPollDialog dialog = new StopPollDialog();
        final Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putString("arg_key_dialog_title", title);
        args.putString("arg_key_dialog_subtitle", subTitle);
        args.putInt("arg_key_button1_text_res", R.string.button_no);
        args.putInt("arg_key_button2_text_res", R.string.button_yes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected Bundle buildData(final View contentView) {
        final Bundle data = new Bundle();
        // The result holds one boolean under ARG_KEY_DO_NOT_PUBLISH_RESULTS, true when the radio
        // button is checked. mCheckable is set in initContentView, which must have run first.
        data.putBoolean(ARG_KEY_DO_NOT_PUBLISH_RESULTS, mCheckable.isChecked());
        return data;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View initContentView() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so no parent layout params are applied to the content view.
        final View contentView = inflater.inflate(R.layout.content_dialog_stop_vote, null);
        mCheckable = (RadioButton) contentView.findViewById(R.id.doNotPublishResults);
        return contentView;
    }
}
