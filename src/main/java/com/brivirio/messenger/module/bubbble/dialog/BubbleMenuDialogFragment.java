/*
 * Builds a menu dialog of actions for one bubble and forwards the chosen action to the hosting
 * BubbleContextActivity. The action list is either the edit set or the home set from
 * ContextMenuManager. onCreate reads the bubble and the mode from the arguments and fetches the
 * items. initContentView then inflates one row per item: toggle rows use a checked-change listener
 * and other rows use a click listener. Each handler passes the item, the bubble and the new state
 * to the activity, then dismisses the dialog, so the host must be a BubbleContextActivity.
 */
package com.brivirio.messenger.module.bubbble.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.SettingsItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractMenuDialogFragment;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.module.bubbble.BubbleContextActivity;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.MenuUtils;

import java.util.List;

/**
 * Фрагмент диалога меню с пузырём
 */
public class BubbleMenuDialogFragment extends AbstractMenuDialogFragment<Bubble> {

    private static final String ARG_KEY_TARGET_BUBBLE = "arg_key_target_bubble";
    private static final String ARG_KEY_IS_EDIT_MENU = "ARG_KEY_IS_EDIT_MENU";

    /**
     * Creates the dialog without the edit flag; getBoolean then falls back to false, so this
     * variant shows the home menu items.
     */
    public static BubbleMenuDialogFragment newInstance(int requestCode, Bubble targetBubble) {
        BubbleMenuDialogFragment fragment = new BubbleMenuDialogFragment();
        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putSerializable(ARG_KEY_TARGET_BUBBLE, targetBubble);
        fragment.setArguments(args);
        return fragment;
    }

    public static BubbleMenuDialogFragment newInstance(int requestCode, Bubble targetBubble, boolean isEditMenu) {
        BubbleMenuDialogFragment fragment = new BubbleMenuDialogFragment();
        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putSerializable(ARG_KEY_TARGET_BUBBLE, targetBubble);
        // Stored as a boxed Boolean, which getBoolean in onCreate reads back.
        args.putSerializable(ARG_KEY_IS_EDIT_MENU, isEditMenu);
        fragment.setArguments(args);
        return fragment;
    }

    ContextMenuManager mContextMenuManager;

    private Bubble mTargetBubble;

    private List<ContextMenuManager.ContextMenuItem> mMenuItems;

    private boolean mIsEditMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTargetBubble = (Bubble) getArguments().getSerializable(ARG_KEY_TARGET_BUBBLE);
        mIsEditMenu = getArguments().getBoolean(ARG_KEY_IS_EDIT_MENU);

        // Overwrites the dialog title and title colour arguments with the bubble's name and colour
        // on every onCreate.
        getArguments().putString("arg_key_dialog_title", mTargetBubble.getName());
        getArguments().putInt("arg_key_dialog_title_color", BubbleUtils.getBubbleColor(getContext(), mTargetBubble));

        mContextMenuManager = getCoreService().getContextMenuManager();

        // The mode picks which item list the manager builds for this bubble; the list is read once
        // per onCreate and drives initContentView.
        if (mIsEditMenu) {
            mMenuItems = mContextMenuManager.getForEditMenuItems(mTargetBubble);
        } else {
            mMenuItems = mContextMenuManager.getForHomeMenuItems(mTargetBubble);
        }

    }

    @Override
    protected View initContentView() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        final ViewGroup content = (ViewGroup) inflater.inflate(R.layout.content_dialog_bubble_menu, null);

        SettingsItemView view;
        // Rows are added in the manager's order, one view per item, with the concrete view type
        // chosen by MenuUtils.
        for (final ContextMenuManager.ContextMenuItem item : mMenuItems) {
            view = MenuUtils.inflateItemView(item, inflater);

            // Toggle rows get their initial state before any listener is attached, so this
            // setChecked cannot reach onMenuAction. These cases cast, so MUTE, MUTE_ALL and FIX
            // items must inflate as SettingsCompoundItemView.
            switch (item.getAction()) {
                case MUTE:
                    ((SettingsCompoundItemView) view).setChecked(mTargetBubble.getIsMuted());
                    break;
                case MUTE_ALL:
                    ((SettingsCompoundItemView) view).setChecked(BubbleUtils.isMuteAll(mTargetBubble));
                    break;
                // A fix index of 0 or below shows as unchecked, e.g. 0 is unchecked and 2 is
                // checked.
                case FIX:
                    ((SettingsCompoundItemView) view).setChecked(mTargetBubble.getFixIndex() > 0);
                    break;
            }

            view.setTitle(item.getName());

            content.addView(view);

            // Toggle rows report the new checked state; every other row reports null as the state.
            if (view instanceof SettingsCompoundItemView) {
                ((SettingsCompoundItemView) view).setListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                BubbleContextActivity activity =
                                        (BubbleContextActivity) getActivity();

                                // Once the dialog is detached, getActivity returns null, so the
                                // action is skipped but the dialog is still dismissed.
                                if (activity != null) {
                                    activity.onMenuAction(item, mTargetBubble, isChecked);
                                }

                                dismiss();
                            }
                        }
                );
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BubbleContextActivity activity =
                                (BubbleContextActivity) getActivity();

                        if (activity != null) {
                            activity.onMenuAction(item, mTargetBubble, null);
                        }

                        dismiss();
                    }

                });
            }
        }

        return content;
    }

    @Override
    protected Bubble getTarget() {
        return mTargetBubble;
    }

}
