package com.brivirio.messenger.module.poll;

import android.os.Bundle;
import android.view.View;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.PollAnswer;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

/**
 * Asks to confirm deleting a poll answer. The confirming button hands back the answer's server id
 * under ARG_KEY_ANSWER_ID.
 */
public class DeleteAnswerDialog extends AbstractDialogFragment {

    public static final String ARG_KEY_ANSWER_ID = "arg_key_answer_id";

    public static DeleteAnswerDialog newInstance(final String title, final String subTitle,
                                                 final PollAnswer answer, final int requestCode) {
        DeleteAnswerDialog dialog = new DeleteAnswerDialog();
        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putString("arg_key_dialog_title", title);
        args.putString("arg_key_dialog_subtitle", subTitle);
        args.putInt("arg_key_button1_text_res", R.string.button_no);
        args.putInt("arg_key_button2_text_res", R.string.button_yes);
        if (answer != null && answer.getAnswerId() != null) {
            args.putLong(ARG_KEY_ANSWER_ID, answer.getAnswerId());
        }
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected Bundle buildData(final View buttonView) {
        Bundle data = new Bundle();
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_KEY_ANSWER_ID)) {
            data.putLong(ARG_KEY_ANSWER_ID, args.getLong(ARG_KEY_ANSWER_ID));
        }
        return data;
    }

    @Override
    protected View initContentView() {
        return null;
    }
}
