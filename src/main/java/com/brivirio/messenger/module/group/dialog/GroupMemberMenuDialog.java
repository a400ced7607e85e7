/*
 * Shows a menu for one group member in a dialog. newInstance packs the member, request code, title
 * and three visibility flags into the arguments. onCreate restores the member and adds a title
 * color derived from its bubble. onCreateView then shows or hides the delete, grant-admin,
 * revoke-admin and add-to-phone-book items from those flags and the member's contact. onCreateView
 * reads mBubbleMember, so it depends on onCreate having run first.
 */
package com.brivirio.messenger.module.group.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.ui.SettingsItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractMenuDialogFragment;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.utils.BubbleUtils;

/**
 * Dialog Menu for 특정 그룹 멤버
 */
public class GroupMemberMenuDialog extends AbstractMenuDialogFragment<BubbleMember> {
    public static final String ARG_KEY_TARGET_MEMBER = "arg_key_target_member";
    public static final String ARG_KEY_IS_ADMIN_SHOW = "arg_key_is_admin_show";
    public static final String ARG_KEY_IS_MEMBER_ADMIN_SHOW = "arg_key_is_member_admin_show";
    public static final String ARG_KEY_IS_MAIN_GROUP = "arg_key_is_main_group";

    /**
     * Set only in onCreate from the serialized argument; getTarget hands this same instance to the
     * base menu class.
     */
    private BubbleMember mBubbleMember;
    @Override
    protected  View initContentView() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout's root layout params are not applied against
        // any parent here.
        return (ViewGroup) inflater.inflate(R.layout.content_dialog_group_member_menu, null);
    }

    @Override
    protected BubbleMember getTarget() {
        return mBubbleMember;
    }

    /**
     * Precondition: bubbleMember.getContact() must be non-null, because its name is read for the
     * dialog title and a null contact throws here.
     */
    public static GroupMemberMenuDialog newInstance(int requestCode, BubbleMember bubbleMember, boolean isAdminShow, boolean isMemberAdmin, boolean isMainGroup) {
        GroupMemberMenuDialog fragment = new GroupMemberMenuDialog();
        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putSerializable(ARG_KEY_TARGET_MEMBER, bubbleMember);
        args.putString("arg_key_dialog_title", bubbleMember.getContact().getName());
        args.putBoolean(ARG_KEY_IS_ADMIN_SHOW, isAdminShow);
        args.putBoolean(ARG_KEY_IS_MEMBER_ADMIN_SHOW, isMemberAdmin);
        args.putBoolean(ARG_KEY_IS_MAIN_GROUP, isMainGroup);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is a deserialized copy of the member, so the next line attaches it to the app's DAO
        // session before getBubble() is called on it below.
        mBubbleMember = (BubbleMember) getArguments().getSerializable(ARG_KEY_TARGET_MEMBER);
        final CoreService coreService = ((BriviRioApplication) getActivity().getApplication()).getCoreService();
        mBubbleMember.__setDaoSession(coreService.getDaoSession());
        // The title color is written into the arguments during onCreate, so it is already present
        // when onCreateView runs.
        getArguments().putInt("arg_key_dialog_title_color", BubbleUtils.getBubbleColor(getContext(), mBubbleMember.getBubble()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Admin visible
        boolean isAdmin = getArguments().getBoolean(ARG_KEY_IS_ADMIN_SHOW, false);
        // Member isAdmin
        boolean isMemberAdmin = getArguments().getBoolean(ARG_KEY_IS_MEMBER_ADMIN_SHOW, false);
        // 바깥방에 있는가 ?
        boolean isMainGroup = getArguments().getBoolean(ARG_KEY_IS_MAIN_GROUP, false);
        // The condition reduces to isAdmin && (isMainGroup || !isMemberAdmin). For example, an
        // admin viewing another admin inside a subgroup gets no delete item, but in the main group
        // delete is shown whatever the member's role.
        view.findViewById(R.id.menuGroupMemberDelete).setVisibility(
                (isAdmin && !isMemberAdmin && !isMainGroup) || (isAdmin && isMainGroup) ? View.VISIBLE : View.GONE);
        SettingsItemView addAdminRole = (SettingsItemView) view.findViewById(R.id.menuGroupMemberAddAdminRole);
        SettingsItemView revokeAdminRole = (SettingsItemView) view.findViewById(R.id.menuGroupMemberRevokeAdminRole);
        SettingsItemView deleteMember = (SettingsItemView) view.findViewById(R.id.menuGroupMemberDelete);
        SettingsItemView menuGroupMemberAddToPhoneBook = (SettingsItemView) view.findViewById(R.id.menuGroupMemberAddToPhoneBook);
        // 슈퍼 관리자 권한 설정
        if (isAdmin && isMainGroup) {
            // Only an admin in the main group gets role items, and exactly one of them shows:
            // grant when the member is not an admin, revoke when it is.
            addAdminRole.setVisibility(isMemberAdmin ? View.GONE : View.VISIBLE);
            revokeAdminRole.setVisibility(isMemberAdmin ? View.VISIBLE : View.GONE);
        } else {
            // In a subgroup, or for a non-admin viewer, both role items stay hidden.
            addAdminRole.setVisibility(View.GONE);
            revokeAdminRole.setVisibility(View.GONE);
        }

        // The item is hidden when there is no contact or the contact is already in the phone book.
        // It is shown only for an existing contact that is not yet in the phone book.
        if (mBubbleMember.getContact() == null || mBubbleMember.getContact() != null && mBubbleMember.getContact().getIsInPhoneBook()) {
            menuGroupMemberAddToPhoneBook.setVisibility(View.GONE);
        } else {
            menuGroupMemberAddToPhoneBook.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
