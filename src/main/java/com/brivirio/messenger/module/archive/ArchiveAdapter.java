/*
 * Shows archived bubbles as list rows. onCreateViewHolder inflates a row whose holder binds its
 * views in its constructor, and onBindViewHolder fills that row from the bubble at the position.
 * Each row gets a title, the time since archiving, and either the avatar image or a colored circle
 * with a stub image and short name. Clicks go to the listener set through
 * setOnBubbleClickListener, which must be set before rows are bound for them to react.
 */
package com.brivirio.messenger.module.archive;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.module.main.OnBubbleClickListener;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.text.MessageFormat;
import java.util.List;

public class ArchiveAdapter extends ArrayRecyclerAdapter<Bubble, ArchiveAdapter.ArchiveViewHolder> {

    private OnBubbleClickListener mOnBubbleClickListener;

    public ArchiveAdapter(List<Bubble> bubbles) {
        super(bubbles);
    }

    @Override
    public ArchiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself, while the
        // parent's layout params still apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_archive, parent, false);
        ArchiveViewHolder viewHolder = new ArchiveViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ArchiveViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        final Bubble bubble = getItemAtPosition(position);
        String parentName = bubble.getArchivedParentName();
        String title;
        // Title examples: parent "Team" and name "Design" give "Team - Design"; with no parent,
        // name "Team" is followed by the main_chat string instead.
        if (parentName != null) {
            title = MessageFormat.format("{0} - {1}", parentName, bubble.getName());
        } else {
            title = MessageFormat.format("{0} - {1}", bubble.getName(), context.getString(R.string.main_chat));
        }
        holder.bubbleName.setText(title);
        holder.bubbleTime.setText(DateTimeUtils.getFormatInterval(bubble.getArchived()));
        String avatar = bubble.getAvatarUrl();
        final int backgroundColor = BubbleUtils.getBubbleColor(context, bubble);
        // The border takes the bubble color in both branches, so image and stub avatars share the
        // same ring color.
        holder.bubbleImage.setBorderColor(backgroundColor);
        // A blank or null URL falls back to the stub. A real image is requested at 256 by 256, and
        // the short-name label is hidden.
        if (StringUtils.isNotBlank(avatar)) {
            BriviRioApplication.getImageLoader().displayImage(avatar, holder.bubbleImage, new ImageSize(256, 256));
            holder.bubbleShortName.setVisibility(View.GONE);
        } else {
            final BubbleType type = bubble.getType();
            // The stub image depends on both the bubble type and the background color.
            final int defaultImageRes = StyleUtils.getInstance().stubImageForBackground(type, backgroundColor);

            GradientDrawable circle = ColorFilterUtil.getColoredCircle(context, backgroundColor);
            holder.bubbleImage.setImageResource(defaultImageRes);
            holder.bubbleImage.setBackground(circle);

            holder.bubbleShortName.setText(BubbleUtils.getShortName(bubble));
            holder.bubbleShortName.setVisibility(View.VISIBLE);
        }
        // While a listener is set, each bind attaches new listeners that replace the previous
        // ones, so a recycled holder reports the bubble it now shows; with no listener set, none
        // are attached here.
        if (mOnBubbleClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBubbleClickListener.onBubbleClick(bubble);
                }
            });
            holder.bubbleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBubbleClickListener.onBubbleAvatarClick(bubble);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnBubbleClickListener.onBubbleLongClick(bubble);
                    // Returning true consumes the long press so the row's click does not also
                    // fire.
                    return true;
                }
            });
        }
    }

    public void setOnBubbleClickListener(OnBubbleClickListener c) {
        mOnBubbleClickListener = c;
    }

    class ArchiveViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.bubbleName)
        TextView bubbleName;
        @Bind(R.id.bubbleImage)
        BrivirioCircleImageView bubbleImage;
        @Bind(R.id.bubbleTime)
        TextView bubbleTime;
        @Bind(R.id.bubbleShortName)
        TextView bubbleShortName;

        public ArchiveViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
