/*
 * Holds the views of one bubble checkbox row. Its constructor binds the fields through
 * ButterKnife, so they are ready as soon as construction ends.
 */
package com.brivirio.messenger.module.bubbble.select;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.common.ui.SectioningAdapter;

/**
 * Support class that manages of views lookup
 */
class CheckBoxBubbleViewHolder extends SectioningAdapter.ItemViewHolder {

    @Nullable
    @Bind(R.id.contentLayout)
    LinearLayout contentLayout;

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
    @Bind(R.id.checkbox)
    CheckBox checkBoxView;

    @Nullable
    @Bind(R.id.divider)
    View dividerView;

    @Nullable
    @Bind(R.id.groupNameContainer)
    View groupNameContainer;

    @Nullable
    @Bind(R.id.groupName)
    TextView groupName;

    @Bind(R.id.contactShortName)
    TextView mContactShortNameView;

    public CheckBoxBubbleViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
