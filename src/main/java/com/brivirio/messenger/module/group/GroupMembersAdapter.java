/*
 * Shows a bubble's members with the rows from BubbleMembersAdapter, plus group details on each
 * row. These are an admin label, "you" in place of the current user's name, and an external label
 * decided against the parent bubble's members. Each row also gets a row of circles with the short
 * names of the child bubbles (themes) the member belongs to. Theme members are reloaded through
 * the DaoSession passed to setDaoSession, so it should be set before rows are bound.
 */
package com.brivirio.messenger.module.group;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.Bind;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.module.bubbble.BubbleMembersAdapter;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.List;

public class GroupMembersAdapter extends BubbleMembersAdapter {

    /**
     * The parent bubble's members, which BubbleUtils.isExternal compares each row's member
     * against.
     */
    private final List<BubbleMember> mParentMemberList;
    /**
     * The current user's contact id; it may be null, in which case no row is renamed.
     */
    private Long mMyId;

    private DaoSession mDaoSession;

    public GroupMembersAdapter(List<BubbleMember> values, List<BubbleMember> parentMemberList, int layoutResourceId, Long myId) {
        super(values, layoutResourceId);
        this.mParentMemberList = parentMemberList;
        this.mMyId = myId;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // Every row uses the layout id passed to the constructor, and the GroupMemberViewHolder
        // returned here is what onBindViewHolder casts back to.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(mLayoutResId, viewGroup, false);
        return new GroupMemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        // The superclass fills the shared fields first, so the name set below overrides its value
        // for the current user.
        super.onBindViewHolder(holder, position);
        Context context = holder.itemView.getContext();

        GroupMemberViewHolder groupMemberViewHolder = (GroupMemberViewHolder) holder;
        BubbleMember member = mBubbleMemberList.get(position);
        Contact memberContact = member.getContact();
        int roleId;

        // Only ADMIN shows the label; for every other role the text is still set but the view is
        // hidden.
        switch (member.getRole()) {
            case ADMIN:
                roleId = R.string.group_admin;
                groupMemberViewHolder.userRoleView.setVisibility(View.VISIBLE);
                break;
            default:
                roleId = R.string.group_member;
                groupMemberViewHolder.userRoleView.setVisibility(View.GONE);
                break;
        }
        groupMemberViewHolder.userRoleView.setText(roleId);

        if (mMyId != null && mMyId.equals(member.getContactId())) {
            groupMemberViewHolder.nameView.setText(R.string.you);
        }

        boolean isExternal = BubbleUtils.isExternal(member, mParentMemberList);
        groupMemberViewHolder.isExternalLabel.setVisibility(isExternal ? View.VISIBLE : View.GONE);

        // Holders are recycled, so the old circles are removed first; otherwise they would pile up
        // across binds.
        groupMemberViewHolder.mThemeContainer.removeAllViews();
        BubbleManager bubbleManager = BriviRioApplication
                .getInstance()
                .getCoreService()
                .getBubbleManager();
        // The bubble is looked up on every bind, and its result is used without a null check.
        Bubble bubble = bubbleManager.getBubble(member.getBubbleId());

        if (bubble.getChildren() != null && !bubble.getChildren().isEmpty()) {
            List<Bubble> themes = bubble.getChildren();
            for (Bubble theme : themes) {
                // Clearing the cached member list and attaching the session makes
                // getBubbleMemberList reload the theme's members from the database rather than
                // return a stale list.
                theme.resetBubbleMemberList();
                theme.__setDaoSession(mDaoSession);
                List<BubbleMember> themeBubbleMemberList = theme.getBubbleMemberList();


                if (isBubbleMemberListContainsContact(themeBubbleMemberList, memberContact)) {
                    FrameLayout layout = new FrameLayout(context);
                    StyleUtils.getInstance();
                    layout.setBackground(ColorFilterUtil.getColoredCircle(context, StyleUtils.getThemeMemberCircleColor(context)));
                    groupMemberViewHolder.mThemeContainer.addView(layout);
                    groupMemberViewHolder.mThemeContainer.setVisibility(View.VISIBLE);

                    // The circle's layout params exist only after addView and are cast to
                    // LinearLayout's, so mThemeContainer must be a LinearLayout.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.padding_small);

                    TextView label = new TextView(context);
                    layout.addView(label);

                    FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) label.getLayoutParams();
                    textParams.gravity = Gravity.CENTER;

                    label.setTextColor(ContextCompat.getColor(context, R.color.white));

                    label.setText(BubbleUtils.getShortName(theme));
                }

            }
        } else {
            // A member of a bubble with no themes gets an empty, hidden container.
            groupMemberViewHolder.mThemeContainer.removeAllViews();
            groupMemberViewHolder.mThemeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Matches by contact id using equals. A null list or a null contact returns false, so no
     * circle is drawn.
     */
    private boolean isBubbleMemberListContainsContact(List<BubbleMember> memberList, Contact contact) {

        if (memberList == null || contact == null) {
            return false;
        }

        for (BubbleMember member : memberList) {
            if (member.getContact().getId().equals(contact.getId())) {
                return true;
            }
        }

        return false;
    }

    class GroupMemberViewHolder extends MemberViewHolder {

        /**
         * These fields are nullable because the binder looks them up as optional views.
         */
        @Nullable @Bind(R.id.userRole) TextView userRoleView;
        @Nullable @Bind(R.id.isExternal) TextView isExternalLabel;
        @Nullable @Bind(R.id.themeContainer) ViewGroup mThemeContainer;

        public GroupMemberViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setDaoSession(DaoSession daoSession) {
        mDaoSession = daoSession;
    }
}
