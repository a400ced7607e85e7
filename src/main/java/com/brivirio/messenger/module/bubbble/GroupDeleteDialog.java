/*
 * Confirmation dialog for deleting a bubble, built on AbstractDialogFragment. newInstance stores
 * the request code, title, subtitle, Cancel and Yes labels and the bubble in the arguments.
 * onCreate reads the bubble back, initContentView shows its name in the bubble's color, and
 * buildData returns the bubble only for the Yes button.
 */
package com.brivirio.messenger.module.bubbble;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.utils.BubbleUtils;

public class GroupDeleteDialog extends AbstractDialogFragment {
    /**
     * Key used both for the fragment arguments and for the result bundle returned on Yes.
     */
    public static final String ARG_KEY_BUBBLE = "arg_key_bubble";
    private Bubble mBubble;

    public static GroupDeleteDialog newInstance(Bubble bubble,
                                                     int requestCode,
                                                     @StringRes int titleRes,
                                                     @StringRes int subtitleRes) {
        final GroupDeleteDialog fragment = new GroupDeleteDialog();
        final Bundle bundle = new Bundle();
        bundle.putInt("arg_key_request_code", requestCode);
        bundle.putInt("arg_key_dialog_title_res", titleRes);
        bundle.putInt("arg_key_dialog_subtitle_res", subtitleRes);
        // Button 1 is Cancel and button 2 is Yes; buildData relies on this order by matching
        // dialogButton2.
        bundle.putInt("arg_key_button1_text_res", R.string.button_cancel);
        bundle.putInt("arg_key_button2_text_res", R.string.button_yes);
        bundle.putSerializable(ARG_KEY_BUBBLE, bubble);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the bubble in onCreate restores it from the arguments after the fragment is
        // recreated. initContentView depends on it being non-null.
        mBubble = (Bubble) getArguments().getSerializable(ARG_KEY_BUBBLE);
    }

    @Override
    protected Bundle buildData(View buttonView) {
        switch (buttonView.getId()) {
            case R.id.dialogButton2:
                Bundle bundle = new Bundle();
                bundle.putSerializable(ARG_KEY_BUBBLE, mBubble);
                return bundle;
        }
        // Any other button, such as Cancel, yields no data.
        return null;
    }

    @Override
    protected View initContentView() {
        LayoutInflater mLayoutInflater
                = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = mLayoutInflater.inflate(R.layout.content_dialog_delete_bubble, null);
        TextView bubbleNameView = (TextView) rootView.findViewById(R.id.bubbleName);
        bubbleNameView.setTextColor(BubbleUtils.getBubbleColor(getContext(), mBubble));
        bubbleNameView.setText(mBubble.getName());

        return rootView;
    }
}
