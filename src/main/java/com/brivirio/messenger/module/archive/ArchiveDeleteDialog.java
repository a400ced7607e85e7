/*
 * Asks the user to confirm deleting a bubble and shows the bubble's name in the bubble's colour.
 * newInstance packs the request code, the title, subtitle and button label resources, and the
 * bubble itself into the fragment arguments. onCreate reads the bubble back from those arguments.
 * The base dialog then calls initContentView to build the body and buildData to decide what is
 * handed back with a button click.
 */
package com.brivirio.messenger.module.archive;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.utils.BubbleUtils;

/**
 * Dialog that allow to select if user want's to delete bubble or not
 *
 */

public class ArchiveDeleteDialog extends AbstractDialogFragment {

    /**
     * Public so that listeners can read the confirmed bubble from the returned bundle under this
     * key.
     */
    public static final String ARG_KEY_BUBBLE = "arg_key_bubble";

    private Bubble mBubble;

    public static ArchiveDeleteDialog newInstance(Bubble bubble, int requestCode) {
        ArchiveDeleteDialog fragment = new ArchiveDeleteDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("arg_key_request_code", requestCode);
        bundle.putInt("arg_key_dialog_title_res", R.string.archive_delete_dialog_title);
        bundle.putInt("arg_key_dialog_subtitle_res", R.string.archive_delete_dialog_subtitle);
        // Button one is labelled cancel and button two yes; buildData attaches the bubble only for
        // button two.
        bundle.putInt("arg_key_button1_text_res", R.string.button_cancel);
        bundle.putInt("arg_key_button2_text_res", R.string.button_yes);
        bundle.putSerializable(ARG_KEY_BUBBLE, bubble);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the bubble from the arguments means it is restored along with the fragment when
        // the fragment is recreated.
        mBubble = (Bubble)getArguments().getSerializable(ARG_KEY_BUBBLE);
    }

    @Override
    protected Bundle buildData(View view) {
        Bundle data = null;
        // Only the yes button, dialogButton2, yields a bundle carrying the bubble; any other view
        // returns null, so a cancel hands the listener no data.
        switch (view.getId()) {
            case R.id.dialogButton2:
                data = new Bundle();
                data.putSerializable(ARG_KEY_BUBBLE, mBubble);
                break;
        }
        return data;
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.content_dialog_delete_bubble, null);
        TextView bubbleView = (TextView)root.findViewById(R.id.bubbleName);
        // The name's text colour is taken from BubbleUtils for this bubble, so it matches how the
        // bubble is coloured elsewhere.
        bubbleView.setTextColor(BubbleUtils.getBubbleColor(getContext(), mBubble));
        bubbleView.setText(mBubble.getName());

        return root;
    }
}
