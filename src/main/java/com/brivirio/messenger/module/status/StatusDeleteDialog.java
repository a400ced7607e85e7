/*
 * Asks the user to confirm deleting one Status. newInstance stores the request code, the title,
 * subtitle and button label resources, and the serialized Status in the fragment arguments.
 * onCreate reads the Status back and initContentView shows its text. buildData returns the Status
 * only for the second button, which is labelled Yes.
 */
package com.brivirio.messenger.module.status;

import android.os.Bundle;
import android.view.View;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Status;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class StatusDeleteDialog extends AbstractDialogFragment {

    public static final String ARG_KEY_STATUS = "arg_key_status";
    private Status mStatus;

    public static StatusDeleteDialog newInstance(Status status, int requestCode) {
        StatusDeleteDialog dialog = new StatusDeleteDialog();
        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putInt("arg_key_dialog_title_res", R.string.status_delete_dialog_title);
        args.putInt("arg_key_dialog_subtitle_res", R.string.status_delete_dialog_subtitle);
        args.putInt("arg_key_button1_text_res", R.string.button_cancel);
        args.putInt("arg_key_button2_text_res", R.string.button_yes);
        args.putSerializable(ARG_KEY_STATUS, status);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Status is read from the arguments rather than kept in a field set by newInstance,
        // because the arguments are kept when the fragment is recreated.
        mStatus = (Status) getArguments().getSerializable(ARG_KEY_STATUS);
    }

    @Override
    protected Bundle buildData(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.dialogButton1:
                return null;
            case R.id.dialogButton2:
                Bundle data = new Bundle();
                // Stored under ARG_KEY_STATUS because StatusActivity.onButtonTwoClick reads it
                // back with that key.
                data.putSerializable(ARG_KEY_STATUS, mStatus);
                return data;
        }
        return null;
    }

    @Override
    protected View initContentView() {
        BriviRioEmojTextView textView = new BriviRioEmojTextView(getContext());
        // The same margin is applied to the left and right edges, and the top and bottom padding
        // stay zero.
        int rightPadding = (int) getResources().getDimension(R.dimen.md_dialog_frame_margin);
        textView.setPadding(rightPadding, 0, rightPadding, 0);
        textView.setText(mStatus.getText());
        return textView;
    }
}
