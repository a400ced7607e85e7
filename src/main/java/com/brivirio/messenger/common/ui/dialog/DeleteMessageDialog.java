/*
 * Asks the user to confirm deleting a message, with optional checkboxes for also removing the
 * attachment and for deleting remotely, each shown only when the caller enables it. Button one is
 * labeled cancel and button two yes. Both go through the base class, which passes the two checkbox
 * states from buildData to the listener before dismissing.
 */
package com.brivirio.messenger.common.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.brivirio.messenger.R;

public class DeleteMessageDialog extends AbstractDialogFragment {
    /**
     * These are the result keys set by buildData; the ARG_KEY_SHOW_* and title keys are inputs
     * written by newInstance.
     */
    public static final String ARG_KEY_REMOVE_WITH_ATTACHMENT = "ARG_KEY_REMOVE_WITH_ATTACHMENT";
    public static final String ARG_KEY_SHOW_DELETE_ATTACHMENT = "ARG_KEY_SHOW_DELETE_ATTACHMENT";
    public static final String ARG_KEY_SHOW_DELETE_REMOTE = "ARG_KEY_SHOW_DELETE_REMOTE";
    public static final String ARG_KEY_DELETE_REMOTE = "ARG_KEY_DELETE_REMOTE";
    public static final String ARG_KEY_DELETE_REMOTE_TITLE = "ARG_KEY_DELETE_REMOTE_TITLE";
    private CheckBox mDeleteAttachment;
    private CheckBox mDeleteRemote;
    private boolean mAllowDeleteAttachment;
    private boolean mAllowDeleteRemote;
    private String mDeleteRemoteTitle;

    public static DeleteMessageDialog newInstance(String title, String subtitle, int requestCode, boolean showDeleteAttachment, boolean showDeleteRemote, String deleteRemoteTitle) {
        DeleteMessageDialog dialog = new DeleteMessageDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_REQUEST_CODE, requestCode);
        args.putString(ARG_KEY_DIALOG_TITLE, title);
        args.putString(ARG_KEY_DIALOG_SUBTITLE, subtitle);
        args.putInt(ARG_KEY_BUTTON1_TEXT_RES, R.string.button_cancel);
        args.putInt(ARG_KEY_BUTTON2_TEXT_RES, R.string.button_yes);
        args.putBoolean(ARG_KEY_SHOW_DELETE_ATTACHMENT, showDeleteAttachment);
        args.putBoolean(ARG_KEY_SHOW_DELETE_REMOTE, showDeleteRemote);
        args.putString(ARG_KEY_DELETE_REMOTE_TITLE, deleteRemoteTitle);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected Bundle buildData(View view) {
        Bundle args = new Bundle();
        // Reads the checkboxes assigned in initContentView. Both result flags are sent for either
        // button, so the listener decides from which callback fired whether to act on them.
        args.putBoolean(ARG_KEY_REMOVE_WITH_ATTACHMENT, mDeleteAttachment.isChecked());
        args.putBoolean(ARG_KEY_DELETE_REMOTE, mDeleteRemote.isChecked());
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAllowDeleteAttachment = getArguments().getBoolean(ARG_KEY_SHOW_DELETE_ATTACHMENT);
        mAllowDeleteRemote = getArguments().getBoolean(ARG_KEY_SHOW_DELETE_REMOTE);
        mDeleteRemoteTitle = getArguments().getString(ARG_KEY_DELETE_REMOTE_TITLE);
    }

    @Override
    protected View initContentView() {
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.content_dialog_message_delete, null);
        mDeleteAttachment = (CheckBox) view.findViewById(R.id.deleteAttachment);
        mDeleteAttachment.setVisibility(mAllowDeleteAttachment ? View.VISIBLE : View.GONE);
        // A hidden attachment checkbox is forced unchecked, so the result cannot report true for
        // an option the user never saw.
        if (!mAllowDeleteAttachment) mDeleteAttachment.setChecked(false);

        mDeleteRemote = (CheckBox) view.findViewById(R.id.deleteRemote);
        mDeleteRemote.setVisibility(mAllowDeleteRemote ? View.VISIBLE : View.GONE);
        // The remote checkbox label comes from the caller's string and is set whether or not the
        // checkbox is visible.
        mDeleteRemote.setText(mDeleteRemoteTitle);
        return view;
    }
}
