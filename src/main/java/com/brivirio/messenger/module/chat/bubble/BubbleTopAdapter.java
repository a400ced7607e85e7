/*
 * Shows a list of Bubble items as a horizontal strip of round item views built in code. Each bind
 * redraws the item from the bubble's own data (avatar, unread count, mute flag) plus shared
 * adapter state: the selected bubble, the chat colour and the at-bottom flag. setSelectedBubble
 * and setColor redraw the whole list at once. setUserAtBottom does not trigger a redraw, so its
 * value only appears on the next bind, for example after updateUnread. updateAvatar swaps one list
 * entry in place, and taps go to the listener set with setListener.
 */
package com.brivirio.messenger.module.chat.bubble;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * The strip of bubbles at the top of a bubble chat: the main bubble, then its visible topics.
 * Each item is a round avatar (or the short name on the bubble colour) with a ring in the chat
 * colour around the selected one, a dot while it has unread messages and a dimmed look when
 * muted. Item views are built in code.
 */
public class BubbleTopAdapter extends ArrayRecyclerAdapter<Bubble, BubbleTopAdapter.BubbleTopViewHolder> {

    /**
     * Sizes in dp, turned into pixels by dp() when a holder is built; the item's outer size is the
     * avatar plus four ring widths.
     */
    private static final int AVATAR_DP = 40;
    private static final int RING_DP = 2;
    private static final int DOT_DP = 10;

    private final Context mContext;
    private BubbleTopClickListener mListener;
    /**
     * Compared by id, not by identity, so a reloaded copy of the same bubble still counts as
     * selected.
     */
    private Bubble mSelectedBubble;
    /**
     * Grey until setColor is called; used both for the selection ring and for the unread dot.
     */
    private int mColor = Color.GRAY;
    private boolean mUserAtBottom;

    public BubbleTopAdapter(Context context, List<Bubble> bubbles) {
        super(bubbles);
        mContext = context;
    }

    public void setListener(BubbleTopClickListener listener) {
        mListener = listener;
    }

    /**
     * The bubble whose chat is on screen; it gets the ring.
     */
    public void setSelectedBubble(Bubble bubble) {
        mSelectedBubble = bubble;
        notifyDataSetChanged();
    }

    /**
     * The chat colour, used for the selection ring.
     */
    public void setColor(int color) {
        mColor = color;
        notifyDataSetChanged();
    }

    /**
     * While the user sees the newest messages of the selected bubble, its unread dot stays off.
     */
    public void setUserAtBottom(boolean userAtBottom) {
        // No notify call here, so the dots keep their old state until something rebinds the items.
        mUserAtBottom = userAtBottom;
    }

    /**
     * Redraws the unread dots from the bubbles' current unread counts.
     */
    public void updateUnread() {
        notifyDataSetChanged();
    }

    /**
     * Redraws the muted look from the bubbles' current mute flags.
     */
    public void updateMuted() {
        notifyDataSetChanged();
    }

    /**
     * Replaces the item with the same id by the updated bubble and redraws it.
     */
    public void updateAvatar(Bubble bubble) {
        if (bubble == null || getData() == null) {
            return;
        }
        List<Bubble> data = getData();
        for (int i = 0; i < data.size(); i++) {
            Bubble item = data.get(i);
            // An item with a null id never matches, and a bubble with a null id matches nothing,
            // so either case leaves the list unchanged.
            if (item.getId() != null && item.getId().equals(bubble.getId())) {
                data.set(i, bubble);
                // bubble.getId() is known non-null here because it just equalled a non-null item
                // id; the selection is repointed so later binds see the new object.
                if (mSelectedBubble != null && bubble.getId().equals(mSelectedBubble.getId())) {
                    mSelectedBubble = bubble;
                }
                notifyItemChanged(i);
                // Only the first item with that id is replaced and redrawn.
                return;
            }
        }
    }

    @Override
    public BubbleTopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single view type, so viewType is ignored.
        return new BubbleTopViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(BubbleTopViewHolder holder, int position) {
        final Bubble bubble = getItemAtPosition(position);
        int bubbleColor = BubbleUtils.getBubbleColor(mContext, bubble);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(bubbleColor);
        // The oval background also serves as the clip shape: the holder sets
        // ViewOutlineProvider.BACKGROUND with clipping, so the loaded image is cut to this circle.
        holder.avatar.setBackground(circle);

        String avatarUrl = BubbleUtils.getBubbleAvatar(bubble);
        if (StringUtils.isNotBlank(avatarUrl)) {
            holder.shortName.setVisibility(View.GONE);
            BriviRioApplication.getImageLoader().displayImage(avatarUrl, holder.avatar, new ImageSize(128, 128));
        } else {
            // Holders are reused, so the previous bubble's image is cleared; otherwise it would
            // show behind the short name.
            holder.avatar.setImageDrawable(null);
            holder.shortName.setText(BubbleUtils.getShortName(bubble));
            holder.shortName.setVisibility(View.VISIBLE);
        }

        boolean selected = isSelected(bubble);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
        // The stroke is always set, transparent when not selected, so a reused holder loses a ring
        // left over from its last bubble.
        ring.setStroke(dp(RING_DP), selected ? mColor : Color.TRANSPARENT);
        holder.itemView.setBackground(ring);

        Integer unread = bubble.getUnreadCount();
        // Example: with 3 unread, the dot shows unless this bubble is selected and the user is at
        // the bottom. A null or zero count never shows it.
        boolean hasUnread = unread != null && unread > 0 && !(selected && mUserAtBottom);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(mColor);
        holder.unreadDot.setBackground(dot);
        holder.unreadDot.setVisibility(hasUnread ? View.VISIBLE : View.GONE);

        // A null mute flag counts as not muted and gives full opacity.
        holder.itemView.setAlpha(Boolean.TRUE.equals(bubble.getIsMuted()) ? 0.5f : 1f);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is read at tap time, so a listener set after binding still receives
                // the click.
                if (mListener != null) {
                    mListener.onClick(bubble);
                }
            }
        });
    }

    private boolean isSelected(Bubble bubble) {
        return mSelectedBubble != null && mSelectedBubble.getId() != null
                && mSelectedBubble.getId().equals(bubble.getId());
    }

    private int dp(int value) {
        // Adding 0.5 before the cast rounds to the nearest pixel. Example: at density 1.5, DOT_DP
        // 10 gives 15.5, which becomes 15 px.
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Not static, so the constructor can call the adapter's dp().
     */
    class BubbleTopViewHolder extends RecyclerView.ViewHolder {

        final ImageView avatar;
        final TextView shortName;
        final View unreadDot;

        BubbleTopViewHolder(Context context) {
            super(new FrameLayout(context));
            int ring = dp(RING_DP);
            // Example at density 2: ring is 4 px, size is 80 + 16 = 96 px, and padding of 8 px per
            // side leaves 80 px for the avatar, with the ring drawn in the padding.
            int size = dp(AVATAR_DP) + ring * 4;
            FrameLayout root = (FrameLayout) itemView;
            RecyclerView.LayoutParams rootParams = new RecyclerView.LayoutParams(size, size);
            rootParams.setMargins(dp(4), dp(4), dp(4), dp(4));
            root.setLayoutParams(rootParams);
            root.setPadding(ring * 2, ring * 2, ring * 2, ring * 2);

            avatar = new SimpleDraweeView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            avatar.setClipToOutline(true);
            root.addView(avatar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            shortName = new TextView(context);
            shortName.setGravity(Gravity.CENTER);
            shortName.setTextColor(Color.WHITE);
            root.addView(shortName, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            unreadDot = new View(context);
            // Added last, so FrameLayout draws the dot above the avatar and name, pinned to the
            // top end corner.
            root.addView(unreadDot, new FrameLayout.LayoutParams(dp(DOT_DP), dp(DOT_DP), Gravity.TOP | Gravity.END));
        }
    }
}
