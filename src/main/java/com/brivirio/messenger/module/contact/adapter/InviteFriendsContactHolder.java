/*
 * Holder for the invite-friends row that binds its header, divider and content views at
 * construction; ContactsAdapter creates it but binds no contact data to it.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SectioningAdapter;

public class InviteFriendsContactHolder extends SectioningAdapter.ItemViewHolder {

    @Bind(R.id.header)
    View headerView;

    @Bind(R.id.divider)
    View dividerView;

    @Bind(R.id.contentLayout)
    LinearLayout contentLayout;

    public InviteFriendsContactHolder(View v) {
        super(v);
        ButterKnife.bind(this, v);
    }
}
