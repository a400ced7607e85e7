/*
 * Menu dialog for one broadcast member. newInstance packs the request code, the member and the
 * member's contact name as the title into the arguments, and onCreate reads the member back from
 * them. Because the member returns from a serialized bundle, onCreate attaches it to the
 * application's DAO session before asking for its bubble. The bubble's colour is then stored as
 * the title colour argument. getTarget hands that member to the base menu dialog.
 */
package com.brivirio.messenger.module.broadcast.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.ui.dialog.AbstractMenuDialogFragment;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.utils.BubbleUtils;

public class BroadcastMemberMenuDialog extends AbstractMenuDialogFragment<BubbleMember> {

    public static final String ARG_KEY_TARGET_MEMBER = "arg_key_target_member";

    private BubbleMember mBubbleMember;

    @Override
    protected View initContentView() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root layout params from the XML are not applied
        // here.
        ViewGroup contentView = (ViewGroup)layoutInflater.inflate(R.layout.content_dialog_broadcast_member_menu, null);
        return contentView;
    }

    @Override
    protected BubbleMember getTarget() {
        return mBubbleMember;
    }

    public static BroadcastMemberMenuDialog newInstance(int requestCode, BubbleMember bubbleMember) {
        BroadcastMemberMenuDialog fragment = new BroadcastMemberMenuDialog();
        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putSerializable(ARG_KEY_TARGET_MEMBER, bubbleMember);
        // getContact is called on the member here, so it must already carry its contact when
        // newInstance runs.
        args.putString("arg_key_dialog_title", bubbleMember.getContact().getName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBubbleMember = (BubbleMember)getArguments().getSerializable(ARG_KEY_TARGET_MEMBER);
        CoreService coreService =  ((BriviRioApplication)getActivity().getApplication()).getCoreService();
        // The deserialized member is given the current DAO session before getBubble is called on
        // it below.
        mBubbleMember.__setDaoSession(coreService.getDaoSession());
        // The colour is written into the arguments bundle, so it travels with the other dialog
        // arguments read after this point.
        getArguments().putInt("arg_key_dialog_title_color", BubbleUtils.getBubbleColor(getContext(), mBubbleMember.getBubble()));
    }
}
