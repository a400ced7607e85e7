/*
 * Row holder for a phone-book contact that binds its name, phone number, avatar, blocked label,
 * invite button and layout views from the row view when constructed.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.common.ui.SectioningAdapter;

public class PhoneBookContactHolder extends SectioningAdapter.ItemViewHolder {
    @Nullable
    @Bind(R.id.name)
    TextView nameView;

    @Bind(R.id.phoneNumber)
    TextView phoneNumberView;

    /**
     * Null in layouts without an invite button; the adapter checks for that before attaching its
     * click listener.
     */
    @Nullable
    @Bind(R.id.inviteButton)
    Button inviteButton;

    @Bind(R.id.contentLayout)
    LinearLayout contentLayout;

    @Nullable
    @Bind(R.id.header)
    View headerView;

    @Bind(R.id.blocked)
    TextView blockedView;

    @Bind(R.id.divider)
    View dividerView;

    @Bind(R.id.avatar)
    BrivirioCircleImageView avatarView;

    public PhoneBookContactHolder(View v) {
        super(v);
        ButterKnife.bind(this, v);
    }
}
