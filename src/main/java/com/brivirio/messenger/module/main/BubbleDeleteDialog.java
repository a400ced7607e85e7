package com.brivirio.messenger.module.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.utils.BubbleUtils;

import java.text.MessageFormat;

/**
 * Asks to confirm deleting one chat. The bubble travels in the arguments and comes back under
 * ARG_KEY_BUBBLE when the delete button (dialogButton2) is pressed.
 */
public class BubbleDeleteDialog extends AbstractDialogFragment {

    public static final String ARG_KEY_BUBBLE = "arg_key_bubble";
    private static final String ARG_KEY_MESSAGE_RES = "arg_key_message_res";

    private Bubble mBubble;

    /**
     * The message under the title depends on the kind of chat.
     */
    public static BubbleDeleteDialog newInstance(Bubble bubble, int requestCode) {
        return newInstance(bubble, requestCode, 0);
    }

    /**
     * @param messageRes the text under the title, or 0 for the text that fits the kind of chat
     */
    public static BubbleDeleteDialog newInstance(Bubble bubble, int requestCode, @StringRes int messageRes) {
        BubbleDeleteDialog fragment = new BubbleDeleteDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("arg_key_request_code", requestCode);
        bundle.putInt("arg_key_dialog_title_res", R.string.chat_delete_dialog_title);
        bundle.putInt("arg_key_button1_text_res", R.string.button_cancel);
        bundle.putInt("arg_key_button2_text_res", R.string.chat_delete_dialog_delete_button_text);
        bundle.putInt(ARG_KEY_MESSAGE_RES, messageRes);
        bundle.putSerializable(ARG_KEY_BUBBLE, bubble);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBubble = (Bubble) getArguments().getSerializable(ARG_KEY_BUBBLE);
    }

    @Override
    protected Bundle buildData(View buttonView) {
        if (buttonView != null && buttonView.getId() == R.id.dialogButton2) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(ARG_KEY_BUBBLE, mBubble);
            return bundle;
        }
        return null;
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.content_dialog_delete_bubble, null);
        TextView bubbleNameView = (TextView) rootView.findViewById(R.id.bubbleName);
        bubbleNameView.setTextColor(BubbleUtils.getBubbleColor(getContext(), mBubble));
        bubbleNameView.setText(getMessage());
        return rootView;
    }

    private String getMessage() {
        int messageRes = getArguments().getInt(ARG_KEY_MESSAGE_RES, 0);
        if (messageRes != 0) {
            return getString(messageRes);
        }
        String name = BubbleUtils.getBubbleName(mBubble);
        if (BubbleType.SINGLE.equals(mBubble.getType())) {
            return MessageFormat.format(getString(R.string.chat_delete_dialog_message_single_template), name);
        }
        if (BubbleType.BROADCAST.equals(mBubble.getType())) {
            return getString(R.string.broadcast_delete_text);
        }
        return getString(R.string.chat_delete_dialog_message_group);
    }
}
