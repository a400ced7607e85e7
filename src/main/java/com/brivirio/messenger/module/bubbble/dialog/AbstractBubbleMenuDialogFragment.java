/*
 * Base menu dialog tied to one bubble: onCreate reads the serialized bubble from the arguments,
 * keeps it in mTargetBubble and returns it from getTarget.
 */
package com.brivirio.messenger.module.bubbble.dialog;

import android.os.Bundle;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.dialog.AbstractMenuDialogFragment;
import com.brivirio.messenger.utils.BubbleUtils;

/**
 * Фрагмент диалога меню с пузырём
 */
public abstract class AbstractBubbleMenuDialogFragment extends AbstractMenuDialogFragment<Bubble> {

    protected static final String ARG_KEY_TARGET_BUBBLE = "arg_key_target_bubble";

    protected Bubble mTargetBubble;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTargetBubble = (Bubble) getArguments().getSerializable(ARG_KEY_TARGET_BUBBLE);

        // Needs the bubble argument to be present, because its name and colour are read here and
        // written back under the dialog title keys.
        getArguments().putString("arg_key_dialog_title", mTargetBubble.getName());
        getArguments().putInt("arg_key_dialog_title_color", BubbleUtils.getBubbleColor(getContext(), mTargetBubble));
    }

    @Override
    protected Bubble getTarget() {
        return mTargetBubble;
    }

}
