/*
 * View holder for one contact row in a sectioned list, exposing the row's views as package-private
 * fields for the adapter. The constructor binds through ButterKnife, which picks the binder
 * matching the runtime class, so subclasses such as CheckBoxBubContactHolder get their extra
 * fields bound without another call.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.common.ui.SectioningAdapter;

public class BubContactHolder extends SectioningAdapter.ItemViewHolder {

    @Nullable
    @Bind(R.id.avatar)
    BrivirioImageView avatarView;

    @Nullable
    @Bind(R.id.name)
    TextView nameView;

    @Nullable
    @Bind(R.id.status)
    BriviRioEmojTextView statusView;

    @Nullable
    @Bind(R.id.divider)
    View dividerView;

    @Nullable
    @Bind(R.id.contentLayout)
    View contentLayout;

    @Nullable
    @Bind(R.id.groupNameContainer)
    View groupNameContainer;

    @Nullable
    @Bind(R.id.groupName)
    TextView groupName;

    @Bind(R.id.contactShortName)
    TextView mContactShortNameView;

    @Bind(R.id.connectionStatus)
    TextView onlineStatusView;

    @Bind(R.id.blocked)
    TextView blockedView;

    @Nullable
    @Bind(R.id.verified)
    View verified;

    @Nullable
    @Bind(R.id.verifiedIcon)
    ImageView verifiedIcon;

    public BubContactHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}
