/*
 * Asks the user to confirm deleting a tag and hands the tag back when the second button is
 * pressed. newInstance stores the Tag as a Serializable in the arguments, onCreate restores it
 * into mTag, initContentView shows it as "#" plus its upper-cased text, and buildData returns it
 * under the same ARG_KEY_TAG key, so the receiver reads it with that key.
 */
package com.brivirio.messenger.module.tag;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class TagDeleteDialog extends AbstractDialogFragment {

    public static final String ARG_KEY_TAG = "arg_key_tag";

    private Tag mTag;

    public static TagDeleteDialog newInstance(Tag tag, int requestCode) {
        TagDeleteDialog tagDeleteDialog = new TagDeleteDialog();

        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putInt("arg_key_dialog_title_res", R.string.tag_delete_dialog_title);
        args.putInt("arg_key_dialog_subtitle_res", R.string.tag_delete_dialog_subtitle);
        args.putInt("arg_key_button1_text_res", R.string.button_cancel);
        args.putInt("arg_key_button2_text_res", R.string.button_yes);
        args.putSerializable(ARG_KEY_TAG, tag);
        tagDeleteDialog.setArguments(args);

        return tagDeleteDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // initContentView and buildData both depend on mTag, so they need this onCreate to have
        // run first.
        mTag = (Tag) args.getSerializable(ARG_KEY_TAG);
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.content_dialog_delete_tag, null);

        TextView messageTextView = (TextView) view.findViewById(R.id.tagName);

        messageTextView.setText("#" + mTag.getText().toUpperCase());

        return view;
    }

    @Override
    protected Bundle buildData(View view) {
        switch (view.getId()) {
            // The cancel button and any unknown view return null, meaning no tag is handed back.
            case R.id.dialogButton1:
                return null;
            case R.id.dialogButton2:
                Bundle bundle = new Bundle();
                bundle.putSerializable(ARG_KEY_TAG, mTag);
                return bundle;
            default:
                return null;
        }
    }
}
