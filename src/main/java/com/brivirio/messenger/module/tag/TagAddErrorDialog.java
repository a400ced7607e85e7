/*
 * Tells the user a tag could not be added, showing the rejected name after a "#" in upper case.
 * The name travels through the fragment arguments: newInstance stores it, onCreate reads it back
 * into mTagName, and initContentView, which needs it, therefore depends on onCreate having run
 * first.
 */
package com.brivirio.messenger.module.tag;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class TagAddErrorDialog extends AbstractDialogFragment {

    public static final String ARG_KEY_TAG_NAME = "arg_key_tag_name";

    private String mTagName;

    public static TagAddErrorDialog newInstance(String tagName, int requestCode) {
        TagAddErrorDialog tagAddErrorDialog = new TagAddErrorDialog();

        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putInt("arg_key_dialog_title_res", R.string.tag_add__error_dialog_title);
        args.putInt("arg_key_dialog_subtitle_res", R.string.tag_add__error_dialog_subtitle);
        args.putInt("arg_key_button2_text_res", R.string.button_ok);
        args.putString(ARG_KEY_TAG_NAME, tagName);
        tagAddErrorDialog.setArguments(args);

        return tagAddErrorDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mTagName = args.getString(ARG_KEY_TAG_NAME);
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.content_dialog_add_tag_error_tag, null);

        TextView tagNameView = (TextView) view.findViewById(R.id.tagName);

        // A tag name "work" shows as #WORK; toUpperCase uses the default locale, and a null name
        // given to newInstance would throw here.
        tagNameView.setText("#" + mTagName.toUpperCase());

        return view;
    }

    /**
     * No result data is returned for any button.
     */
    @Override
    protected Bundle buildData(View view) {
        return null;
    }
}
