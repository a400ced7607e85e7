/*
 * Shows subgroup bubbles as rows with an avatar image, or a colored circle with the short name,
 * plus the subgroup name and a checkbox. A checkbox is checked when its bubble is in a selection
 * list that the caller owns and passes in by reference. The adapter never changes that list; taps
 * on a row or its checkbox go to the listener with the bound position. setSelectedSubgroups must
 * be called before any row is bound, because onBindViewHolder calls contains on the list.
 */
package com.brivirio.messenger.module.group.subgroup;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.List;

public class SubgroupAdapter extends ArrayRecyclerAdapter<Bubble, SubgroupAdapter.SubgroupViewHolder> {
    /**
     * Stays null until setSelectedSubgroups is called. The adapter only reads it, so the caller's
     * edits show up on the next bind.
     */
    private List<Bubble> mSelectedSubgroups;
    private OnSubgroupActionListener mListener;

    public SubgroupAdapter(List<Bubble> data, OnSubgroupActionListener listener) {
        super(data);
        mListener = listener;
    }

    @Override
    public SubgroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_subgroup, parent, false);
        return new SubgroupViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SubgroupViewHolder holder, final int position) {
        final Bubble subgroup = getItemAtPosition(position);

        String avatarUrl = subgroup.getAvatarUrl();
        // A blank or missing avatar URL falls back to a theme-colored circle with the bubble's
        // short name on top. The short-name view is hidden again when a URL exists, since a
        // recycled row may still show it.
        if (StringUtils.isNotBlank(avatarUrl)) {
            BriviRioApplication.getImageLoader().displayImage(avatarUrl, holder.avatarView);
            holder.shortNameView.setVisibility(View.GONE);
        } else {
            final Context context = holder.itemView.getContext();
            StyleUtils.getInstance();
            final GradientDrawable drawable = ColorFilterUtil.getColoredCircle(context, StyleUtils.getThemeMemberCircleColor(context));
            holder.avatarView.setImageDrawable(drawable);
            holder.shortNameView.setVisibility(View.VISIBLE);
            holder.shortNameView.setText(BubbleUtils.getShortName(subgroup));
        }

        holder.nameView.setText(subgroup.getName());

        // The checked state is recomputed from the shared list on every bind, so recycled rows
        // never keep a stale check.
        final boolean isChecked = mSelectedSubgroups.contains(subgroup);
        holder.checkBox.setChecked(isChecked);

        // Clicking the CheckBox toggles it on its own; the listener's owner then calls
        // notifyItemChanged, which rebinds the row from the selection list.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSubgroupChecked(subgroup, position);
                }
            }
        };

        // Both the checkbox and the whole row share one listener, so a tap anywhere on the row
        // toggles the same subgroup.
        holder.checkBox.setOnClickListener(clickListener);
        holder.itemView.setOnClickListener(clickListener);
    }

    public void setSelectedSubgroups(List<Bubble> selectedSubgroups) {
        mSelectedSubgroups = selectedSubgroups;
    }

    /**
     * A non-static inner class whose fields are filled by the generated $$ViewBinder through
     * ButterKnife.bind in the constructor.
     */
    class SubgroupViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.avatar)
        BrivirioCircleImageView avatarView;
        @Bind(R.id.shortName)
        TextView shortNameView;
        @Bind(R.id.name)
        TextView nameView;
        @Bind(R.id.checkbox)
        CheckBox checkBox;

        public SubgroupViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
