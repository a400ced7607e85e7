package com.brivirio.messenger.module.main;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.utils.BubbleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks to confirm deleting several chats at once, listing their names. The bubbles come back from
 * the delete button (dialogButton2); read them with extractData.
 */
public class MultipleBubbleDeleteDialog extends AbstractDialogFragment {

    public static final String ARG_KEY_BUBBLES = "arg_key_bubbles";

    private ArrayList<Bubble> mBubbles;

    public static MultipleBubbleDeleteDialog newInstance(ArrayList<Bubble> bubbles, int requestCode) {
        MultipleBubbleDeleteDialog fragment = new MultipleBubbleDeleteDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("arg_key_request_code", requestCode);
        bundle.putInt("arg_key_dialog_title_res", R.string.chat_delete_dialog_title);
        bundle.putInt("arg_key_button1_text_res", R.string.button_cancel);
        bundle.putInt("arg_key_button2_text_res", R.string.chat_delete_dialog_delete_button_text);
        bundle.putSerializable(ARG_KEY_BUBBLES, bubbles);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The bubbles handed back by the dialog; empty when the bundle carries none.
     */
    @SuppressWarnings("unchecked")
    public static List<Bubble> extractData(Bundle data) {
        if (data == null) {
            return new ArrayList<>();
        }
        List<Bubble> bubbles = (List<Bubble>) data.getSerializable(ARG_KEY_BUBBLES);
        return bubbles != null ? bubbles : new ArrayList<Bubble>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBubbles = (ArrayList<Bubble>) getArguments().getSerializable(ARG_KEY_BUBBLES);
        if (mBubbles == null) {
            mBubbles = new ArrayList<>();
        }
    }

    @Override
    protected Bundle buildData(View buttonView) {
        if (buttonView != null && buttonView.getId() == R.id.dialogButton2) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(ARG_KEY_BUBBLES, mBubbles);
            return bundle;
        }
        return null;
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.content_dialog_delete_bubble, null);
        TextView namesView = (TextView) rootView.findViewById(R.id.bubbleName);
        List<String> names = new ArrayList<>();
        for (Bubble bubble : mBubbles) {
            names.add(BubbleUtils.getBubbleName(bubble));
        }
        namesView.setText(TextUtils.join("\n", names));
        return rootView;
    }
}
