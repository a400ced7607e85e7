/*
 * RecyclerView adapter for the home list of Bubble items. The current design type picks one of
 * three item layouts for every row. On bind, each holder's bubble view gets the bubble, a default
 * color, this adapter as its selection provider and the listener. Every view shares one bitmap
 * LruCache built in the constructor, and circle views also share one satellite cache map.
 * Selection answers come from a list the caller supplies.
 */
package com.brivirio.messenger.module.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.module.home.view.bubble.BubbleCircleView;
import com.brivirio.messenger.module.home.view.business.BubbleBusinessView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BubbleAdapter extends ArrayRecyclerAdapter<Bubble, RecyclerView.ViewHolder> implements BubbleSelectedProvider {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; the two
     * methods must agree on them.
     */
    private static final int TYPE_BUBBLE = 1;
    private static final int TYPE_STANDARD = 2;
    private static final int TYPE_BUSINESS = 3;

    private DesignType mDesignType;

    private BubbleListener mListener;
    private boolean mIsHallo;

    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * NONE means no override: bind then passes 0, so each view falls back to its bubble's own
     * color.
     */
    private BubbleColor mDefaultBubbleColor = BubbleColor.NONE;
    private boolean mNeedDrawUnreadCount;

    /**
     * Keyed by Long and handed to every BubbleCircleView through setCache, so all circle views
     * read and fill the same map.
     */
    private Map<Long, Pair<String, Paint>> mSatelliteCache = new HashMap<>();

    private List<Bubble> mSelectedBubbles = new ArrayList<>();

    public BubbleAdapter(DesignType designType, Context context, BubbleListener listener) {
        super(null);

        this.mListener = listener;
        this.mDesignType = designType;

        // Heap limit in kilobytes, the same unit sizeOf uses. For example, a 256 MB limit gives
        // 262144 KB, and the cache gets 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // A 4 MB bitmap counts 4096 against the limit; integer division makes a bitmap under 1 KB
        // weigh 0.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in isSelected without
     * another call.
     */
    public void setSelectedBubbles(List<Bubble> selectedBubbles) {
        mSelectedBubbles = selectedBubbles;
    }

    public void setDefaultBubbleColor(BubbleColor defaultBubbleColor) {
        this.mDefaultBubbleColor = defaultBubbleColor;
    }

    public DesignType getDesignType() {
        return mDesignType;
    }

    public void setDesignType(DesignType designType) {
        mDesignType = designType;
    }

    public BubbleColor getDefaultBubbleColor() {
        return mDefaultBubbleColor;
    }

    public void setHallo(boolean hallo) {
        mIsHallo = hallo;
    }

    public boolean isHallo() {
        return mIsHallo;
    }

    /**
     * Only the business layout reads this flag, during bind.
     */
    public void setNeedDrawUnreadCount(boolean mNeedDrawUnreadCount) {
        this.mNeedDrawUnreadCount = mNeedDrawUnreadCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates its layout without attaching it to the parent, as RecyclerView
        // expects, and passes the shared bitmap cache to the bound view.
        switch (viewType) {
            case TYPE_STANDARD: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final View view = inflater.inflate(R.layout.layout_home_standard_item, parent, false);
                final AlternativeHolder alternativeHolder = new AlternativeHolder(view);
                alternativeHolder.mBubbleView.setMemoryCache(mMemoryCache);
                return alternativeHolder;
            }
            case TYPE_BUBBLE: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final View view = inflater.inflate(R.layout.layout_home_circle_item, parent, false);
                final BubbleHolder bubbleHolder = new BubbleHolder(view);
                bubbleHolder.mBubbleView.setMemoryCache(mMemoryCache);
                return bubbleHolder;
            }
            case TYPE_BUSINESS: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final View view = inflater.inflate(R.layout.layout_home_business_item, parent, false);
                final BusinessHolder businessHolder = new BusinessHolder(view);
                businessHolder.mBubbleView.setMemoryCache(mMemoryCache);
                return businessHolder;
            }
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the design type, never on position, so every row uses the same
        // layout. BUSINESS maps to the standard layout, BUSINESSV2 to the business layout, and
        // BUBBLE or any other value to the circle layout.
        switch (mDesignType) {

            case BUBBLE:
                return TYPE_BUBBLE;

            case BUSINESS:
                return TYPE_STANDARD;

            case BUSINESSV2:
                return TYPE_BUSINESS;
        }
        return TYPE_BUBBLE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Bubble bubble = getItemAtPosition(position);

        // Resolved from the color resource once per bind; it stays 0 for NONE, which
        // BaseBubbleView treats as a signal to use the bubble's color.
        int defaultBubbleColor = 0;

        if (mDefaultBubbleColor != BubbleColor.NONE) {
            defaultBubbleColor = ContextCompat.getColor(holder.itemView.getContext(), mDefaultBubbleColor.getColorResId());
        }

        // Each branch sets color, selection provider, bubble and listener, then fires
        // onBubbleDisplayed once per bind; only this branch passes the hallo flag.
        if (holder instanceof BubbleHolder) {
            final BubbleHolder bubbleHolder = (BubbleHolder) holder;
            bubbleHolder.mBubbleView.setDefaultColor(defaultBubbleColor);
            bubbleHolder.mBubbleView.setBubbleSelectedProvider(this);
            bubbleHolder.mBubbleView.setBubble(bubble);

            // Only circle views get a main radius part, 4.7 for SINGLE bubbles and 3.9 for any
            // other type, along with the shared satellite cache.
            if (bubbleHolder.mBubbleView instanceof BubbleCircleView) {
                boolean isSingleBubble = bubble.getType() == BubbleType.SINGLE;
                BubbleCircleView view = (BubbleCircleView) bubbleHolder.mBubbleView;
                view.setMainRadiusPart(isSingleBubble ? 4.7f : 3.9f);
                view.setCache(mSatelliteCache);
            }

            bubbleHolder.mBubbleView.setHallo(mIsHallo);
            bubbleHolder.mBubbleView.setListener(mListener);

            if (mListener != null) mListener.onBubbleDisplayed(bubble);

        } else if (holder instanceof AlternativeHolder) {
            final AlternativeHolder alternativeHolder = (AlternativeHolder) holder;
            alternativeHolder.mBubbleView.setDefaultColor(defaultBubbleColor);
            alternativeHolder.mBubbleView.setBubbleSelectedProvider(this);
            alternativeHolder.mBubbleView.setBubble(bubble);
            alternativeHolder.mBubbleView.setListener(mListener);

            if (mListener != null) mListener.onBubbleDisplayed(bubble);
        } else if (holder instanceof BusinessHolder) {
            final BusinessHolder businessHolder = (BusinessHolder) holder;
            businessHolder.mBubbleView.setDefaultColor(defaultBubbleColor);
            businessHolder.mBubbleView.setBubbleSelectedProvider(this);
            businessHolder.mBubbleView.setBubble(bubble);
            businessHolder.mBubbleView.setListener(mListener);
            // Only BubbleBusinessView has the unread-count switch, so only this branch sets it.
            businessHolder.mBubbleView.setNeedDrawUnreadMessagesCount(mNeedDrawUnreadCount);

            if (mListener != null) mListener.onBubbleDisplayed(bubble);
        }
    }

    /**
     * A null list means nothing is selected; otherwise membership is decided by List.contains,
     * which compares with equals.
     */
    @Override
    public boolean isSelected(Bubble bubble) {
        if (mSelectedBubbles == null) return false;
        return mSelectedBubbles.contains(bubble);
    }

    /**
     * Inner holders call ButterKnife.bind in their constructors, which fills mBubbleView from
     * R.id.bubbleView inside the item view.
     */
    public class BubbleHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.bubbleView)
        protected BaseBubbleView mBubbleView;

        public BubbleHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public class AlternativeHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.bubbleView)
        protected BaseBubbleView mBubbleView;

        public AlternativeHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Typed as BubbleBusinessView rather than the base view, so the adapter can reach
     * setNeedDrawUnreadMessagesCount.
     */
    public class BusinessHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.bubbleView)
        protected BubbleBusinessView mBubbleView;

        public BusinessHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
