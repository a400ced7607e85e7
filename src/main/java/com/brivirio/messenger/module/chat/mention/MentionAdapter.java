/*
 * Recycler adapter listing the bubble members offered as mention targets. MentionHelper creates it
 * with an empty list, then refills getData() and calls notifyDataSetChanged itself. Each row shows
 * the member's avatar and display name. A tap hands the member and the owning helper to the
 * registered OnMentionBubbleMemberClick, which can then insert the mention.
 */
package com.brivirio.messenger.module.chat.mention;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.module.chat.ChatHelper;
import com.brivirio.messenger.utils.ContactsUtil;

import java.util.List;

public class MentionAdapter extends ArrayRecyclerAdapter<BubbleMember, MentionAdapter.MarkMemberViewHolder> {

    /**
     * Optional: taps are ignored while this is null.
     */
    private OnMentionBubbleMemberClick mOnMentionBubbleMemberClick;
    /**
     * Passed back on every tap so the listener knows whose input field to edit.
     */
    private MentionHelper mMentionHelper;

    public MentionAdapter(List<BubbleMember> data, MentionHelper helper) {
        super(data);
        mMentionHelper = helper;
    }

    public void setOnMentionBubbleMemberClick(OnMentionBubbleMemberClick onMentionBubbleMemberClick) {
        mOnMentionBubbleMemberClick = onMentionBubbleMemberClick;
    }

    @Override
    public MarkMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mark_member, parent, false);
        return new MarkMemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MarkMemberViewHolder holder, final int position) {
        BubbleMember bubbleMember = getItemAtPosition(position);
        Contact contact = bubbleMember.getContact();
        // The avatar is tinted with the bubble's colour, and intValue unboxes it, so the bubble's
        // colour must be non-null.
        ChatHelper.setMemberAvatar(contact, holder.avatar, holder.shortName, bubbleMember.getBubble().getColor().intValue());
        holder.fullName.setText(ContactsUtil.getContactName(contact));
        // The listener is set again on every bind because holders are recycled, and each one
        // captures the member at this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMentionBubbleMemberClick != null) {
                    mOnMentionBubbleMemberClick.onMarkBubbleMemberClick(mMentionHelper, bubbleMember);
                }
            }
        });
    }

    public class MarkMemberViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.avatar) BrivirioCircleImageView avatar;
        @Bind(R.id.contactShortName) TextView shortName;
        @Bind(R.id.contactFullName) TextView fullName;

        public MarkMemberViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
