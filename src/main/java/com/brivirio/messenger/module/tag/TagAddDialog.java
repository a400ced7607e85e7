/*
 * Asks for a new tag name in a text field and returns it when the second button is pressed; that
 * button stays disabled while the field is empty. The inherited mButton2 is read in
 * initContentView, so it must already exist when the content view is built.
 */
package com.brivirio.messenger.module.tag;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class TagAddDialog extends AbstractDialogFragment {

    public static final String ARG_KEY_TAG_TEXT = "arg_key_tag_new_text";

    private EditText mEditText;

    public static TagAddDialog newInstance(int requestCode) {
        TagAddDialog tagAddDialog = new TagAddDialog();

        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putInt("arg_key_dialog_title_res", R.string.tag_add_dialog_title);
        args.putInt("arg_key_dialog_subtitle_res", R.string.tag_add_dialog_subtitle);
        args.putInt("arg_key_button1_text_res", R.string.button_cancel);
        args.putInt("arg_key_button2_text_res", R.string.button_yes);
        tagAddDialog.setArguments(args);

        return tagAddDialog;
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.content_dialog_add_tag, null);

        mEditText = (EditText) view.findViewById(R.id.tagName);

        // Sets the initial button state, since the watcher below only reacts to later edits.
        mButton2.setEnabled(mEditText.length() != 0);

        mEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mButton2.setEnabled(s.length() != 0);
            }
        });

        return view;
    }

    @Override
    protected Bundle buildData(View view) {
        switch (view.getId()) {
            // Cancel hands back no data.
            case R.id.dialogButton1:
                return null;
            // The text is returned untrimmed, so a name made only of spaces enables the button and
            // is passed on exactly as typed.
            case R.id.dialogButton2:
                Bundle bundle = new Bundle();
                bundle.putString(ARG_KEY_TAG_TEXT, mEditText.getText().toString());
                return bundle;
            // Any other view id also yields no data.
            default:
                return null;
        }
    }
}
