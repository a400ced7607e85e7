/*
 * Shows a list of bubble members in a RecyclerView using a row layout the caller chooses. Each
 * row's holder gets its views through ButterKnife, and onBindViewHolder fills in the name, status
 * and avatar from the member's contact. When a listener is set, row and avatar taps go to it. The
 * constructor keeps the caller's list by reference, so later changes to that list show only once
 * the adapter is notified.
 */
package com.brivirio.messenger.module.bubbble;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.module.chat.ChatHelper;
import com.brivirio.messenger.utils.ContactsUtil;

import java.util.List;

public class BubbleMembersAdapter extends RecyclerView.Adapter<BubbleMembersAdapter.MemberViewHolder> {

    public class MemberViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.avatar)
        BrivirioImageView   avatarView;
        @Bind(R.id.name)
        public TextView nameView;
        @Bind(R.id.status)
        BriviRioEmojTextView statusView;
        @Bind(R.id.contactShortName)
        TextView mContactShortNameView;

        public MemberViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    protected List<BubbleMember>     mBubbleMemberList;
    /**
     * Layout inflated for every row; it must contain the four ids that MemberViewHolder binds.
     */
    protected int                 mLayoutResId;
    private   OnBubbleMemberClickListener mOnBroadcastMemberClickListener;

    public BubbleMembersAdapter(List<BubbleMember> BubbleMemberList, int layoutResId) {
        mLayoutResId = layoutResId;
        mBubbleMemberList = BubbleMemberList;
    }

    /**
     * Takes effect only for rows bound after the call. Setting null does not clear listeners
     * already attached to bound or recycled rows.
     */
    public void setOnBroadcastMemberClickListener(OnBubbleMemberClickListener listener) {
        mOnBroadcastMemberClickListener = listener;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutResId, parent, false);
        MemberViewHolder viewHolder = new MemberViewHolder(layout);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        final BubbleMember bubbleMember = mBubbleMemberList.get(position);
        final Contact contact = bubbleMember.getContact();
        holder.nameView.setText(ContactsUtil.getContactName(contact));
        holder.statusView.setText(contact.getStatus());
        final int color = ContextCompat.getColor(holder.itemView.getContext(), R.color.briviRioPurple);
        ChatHelper.setMemberAvatar(contact, holder.avatarView, holder.mContactShortNameView, color);

        // Listeners are attached only when one is set. The avatar gets its own listener, so a tap
        // on it reports onBubbleMemberAvatarClick rather than the row click.
        if(mOnBroadcastMemberClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBroadcastMemberClickListener.onBubbleMemberClick(bubbleMember);
                }
            });
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBroadcastMemberClickListener.onBubbleMemberAvatarClick(bubbleMember);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before data arrives.
        return mBubbleMemberList != null ? mBubbleMemberList.size() : 0;
    }
}
