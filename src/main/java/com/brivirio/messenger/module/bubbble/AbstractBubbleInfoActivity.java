/*
 * Holds the constants shared by bubble info screens and obliges every subclass to handle member
 * clicks, member menu item choices and dialog button clicks. It adds no behaviour beyond its
 * parent.
 */
package com.brivirio.messenger.module.bubbble;

import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.common.ui.dialog.AbstractMenuDialogFragment;

public abstract class AbstractBubbleInfoActivity extends BubbleContextActivity implements
        OnBubbleMemberClickListener,
        AbstractMenuDialogFragment.OnMenuItemClickListener<BubbleMember>,
        AbstractDialogFragment.OnDialogButtonClickListener {

    protected static final String TAG_BUBBLE_MEMBER_MENU_DIALOG = "tag_bubble_member_menu_dialog";
    protected static final String ARG_KEY_BUBBLE_ID = "arg_group_bubble_id";
    /**
     * Codes 1 and 2 tell apart results from adding a member and from the member menu dialog, so
     * they must stay distinct.
     */
    protected static final int REQUEST_CODE_ADD_GROUP_MEMBER = 1;
    protected static final int REQUEST_CODE_MEMBER_MENU_DIALOG = 2;

    /**
     * Public keys under which a result can name an updated or a deleted bubble id.
     */
    public static final String ARG_KEY_RESULT_UPDATED_BUBBLE_ID = "arg_key_result_updated_buble_id";
    public static final String ARG_KEY_RESULT_DELETED_BUBBLE_ID = "arg_key_result_deleted_bubble_id";
}
