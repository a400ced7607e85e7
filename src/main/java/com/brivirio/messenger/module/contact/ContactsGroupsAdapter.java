/*
 * Shows a list of group bubbles in a RecyclerView, with one of two row styles. The design type is
 * read once, when the adapter is built, and it decides which holder onCreateViewHolder inflates.
 * onBindViewHolder then picks the bind method by the holder's class. Both row styles show the
 * avatar image when the bubble has an avatar URL and a colored circle when it has none. Both pass
 * the bubble to the shared click listener, if one was given.
 */
package com.brivirio.messenger.module.contact;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.common.ui.OnItemClickListener;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.StringUtils;

import java.text.MessageFormat;
import java.util.List;

/**
 * Items come from ArrayRecyclerAdapter, which is read through getItemAtPosition and getItemCount.
 */
public class ContactsGroupsAdapter extends ArrayRecyclerAdapter<Bubble, RecyclerView.ViewHolder> {
    private OnItemClickListener<Bubble> mOnItemClickListener;

    /**
     * Fixed for the adapter's lifetime, so a change of design type shows only in a newly created
     * adapter.
     */
    private DesignType mDesignType;

    public ContactsGroupsAdapter(List<Bubble> bubbles, OnItemClickListener<Bubble> listener) {
        super(bubbles);
        mOnItemClickListener = listener;
        mDesignType = BriviRioApplication.getInstance().getCoreService().getDesignType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // BUBBLE and BUSINESS share the compact GroupHolder layout, and BUSINESSV2 gets the wider
        // layout with a creation date and a placeholder icon.
        switch (mDesignType) {
            case BUBBLE:
            case BUSINESS:
                return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_info_group, parent, false));
            case BUSINESSV2:
                return new GroupBusinessHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_info_group_business, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Bubble bubble = getItemAtPosition(position);
        // Dispatch goes by holder class, not by design type, so each holder gets the bind method
        // that matches the fields it has.
        if (holder instanceof GroupHolder) {
            bindGroupHolder((GroupHolder) holder, bubble, position);
        } else if (holder instanceof GroupBusinessHolder) {
            bindGroupBusinessHolder((GroupBusinessHolder) holder, bubble);
        }
    }

    /**
     * Sets the full bubble name and a "created" line, then chooses between the loaded avatar and a
     * colored circle with a placeholder icon on top.
     */
    private void bindGroupBusinessHolder(GroupBusinessHolder groupBusinessHolder, final Bubble bubble) {
        groupBusinessHolder.groupNameView.setText(BubbleUtils.getBubbleName(bubble));
        if (mOnItemClickListener != null) {
            groupBusinessHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(bubble);
                }
            });
        }

        Context context = groupBusinessHolder.itemView.getContext();
        // The localized pattern gets one argument, the interval text built from the bubble's
        // creation time.
        groupBusinessHolder.groupCreatedView.setText(MessageFormat.format(context.getString(R.string.group_created_pattern), DateTimeUtils.getFormatInterval(bubble.getCreated())));

        // A blank or missing URL falls to the colored circle. A recycled row that last showed an
        // avatar gets its drawable and placeholder visibility reset here, because both branches
        // set them.
        if (StringUtils.isNotBlank(bubble.getAvatarUrl())) {
            BriviRioApplication.getImageLoader().displayImage(bubble.getAvatarUrl(), groupBusinessHolder.imageView, false, null, new ImageSize(256, 256), true);
            groupBusinessHolder.mPlaceHolder.setVisibility(View.GONE);
        } else {
            // The circle color comes from the bubble itself, so groups without avatars still look
            // different from each other.
            GradientDrawable gradientDrawable = ColorFilterUtil.getColoredCircle(context, BubbleUtils.getBubbleColor(context, bubble));
            groupBusinessHolder.imageView.setImageDrawable(gradientDrawable);
            groupBusinessHolder.mPlaceHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compact row: when an avatar URL exists, the image gets a 3dp border and the name is hidden.
     * Otherwise a borderless colored circle is drawn with the short name shown over it.
     */
    private void bindGroupHolder(GroupHolder groupHolder, final Bubble bubble, int position) {
        Context context = groupHolder.itemView.getContext();
        // Margins are set on every bind because recycled views keep the margins of the position
        // they last showed.
        processMargin(context, groupHolder.itemView, position);
        if (StringUtils.isNotBlank(bubble.getAvatarUrl())) {
            groupHolder.imageView.setBorderWidth(AndroidUtil.dp(context, 3.0F));
            BriviRioApplication.getImageLoader().displayImage(bubble.getAvatarUrl(), groupHolder.imageView, false, null, new ImageSize(256, 256), true);
            groupHolder.groupNameView.setVisibility(View.GONE);
        } else {
            groupHolder.imageView.setBorderWidth(0);
            GradientDrawable gradientDrawable = ColorFilterUtil.getColoredCircle(context, BubbleUtils.getBubbleColor(context, bubble));
            groupHolder.imageView.setImageDrawable(gradientDrawable);
            groupHolder.groupNameView.setVisibility(View.VISIBLE);
        }
        // The short name is set in both branches, so a hidden label still holds current text if a
        // later bind makes it visible.
        groupHolder.groupNameView.setText(BubbleUtils.getShortName(bubble));
        if (mOnItemClickListener != null) {
            groupHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(bubble);
                }
            });
        }
    }

    /**
     * Gives the first item a small left margin and the last item a small right margin. Every other
     * edge gets padding_2. With a single item, position 0 is also getItemCount() - 1, so both
     * sides get the small margin.
     */
    private void processMargin(Context context, View view, int position) {
        // Applies only to the compact designs. BUSINESSV2 rows keep the margins from their layout.
        if (DesignType.BUBBLE.equals(mDesignType) || DesignType.BUSINESS.equals(mDesignType)) {
            if (position == 0) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
            } else {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_2);
            }
            // The last-position check depends on the current item count, so rows bound before the
            // list grew keep their old right margin until they are bound again.
            if (position == (getItemCount() - 1)) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
            } else {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_2);
            }
        }
    }


    /**
     * Holder for the compact BUBBLE and BUSINESS row. ButterKnife fills its fields in the
     * constructor.
     */
    class GroupHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.groupName)
        TextView groupNameView;

        @Bind(R.id.groupAvatar)
        BrivirioCircleImageView imageView;

        public GroupHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Holder for the BUSINESSV2 row, which adds a creation-date label and a placeholder image over
     * the avatar.
     */
    class GroupBusinessHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.groupName)
        TextView groupNameView;

        @Bind(R.id.groupCreated)
        TextView groupCreatedView;

        @Bind(R.id.groupAvatar)
        BrivirioCircleImageView imageView;

        @Bind(R.id.groupPlaceHolder)
        ImageView mPlaceHolder;

        public GroupBusinessHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
