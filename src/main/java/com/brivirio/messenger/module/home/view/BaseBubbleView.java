/*
 * Base home-screen view for one Bubble. The adapter hands it the bubble, a listener, a selection
 * provider and a bitmap cache through setters before it is drawn. Color, unread counts and names
 * are derived from the current bubble, and a non-zero default color overrides the bubble's own
 * color. Calling update raises two volatile change flags before it asks for a redraw and a
 * relayout.
 */
package com.brivirio.messenger.module.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.DebugUtils;

public class BaseBubbleView extends View {

    /**
     * Overrides the bubble's own color when it is non-zero; 0 means the bubble's color is used.
     */
    protected int mDefaultColor;
    protected BubbleListener mListener;

    /**
     * Stays null until setMemoryCache is called, so the cache helpers below need it set first; the
     * adapter gives every view it creates the same instance.
     */
    @Nullable
    protected LruCache<String, Bitmap> mMemoryCache;

    /**
     * Both flags start true, so a newly created view counts as changed; volatile makes a write
     * from one thread visible to a reader on another.
     */
    protected volatile boolean mIsChangedDetected = true;
    protected volatile boolean mIsSizeChangedDetected = true;

    private BubbleSelectedProvider mBubbleSelectedProvider;
    private boolean mIsHallo;

    private Bubble mBubble;

    public BaseBubbleView(Context context) {
        super(context);
        DebugUtils.fixCreate(this);
    }

    public BaseBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DebugUtils.fixCreate(this);
    }

    public BaseBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DebugUtils.fixCreate(this);
    }

    public void setMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
        this.mMemoryCache = mMemoryCache;
    }

    /**
     * Acts as put-if-absent: when the key already has an entry, the new bitmap is dropped instead
     * of replacing the first one.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy(this);
        super.finalize();
    }

    /**
     * Both flags are set before invalidate and requestLayout, so they are already true when the
     * next draw or measure pass runs.
     */
    public void update() {

        mIsChangedDetected = true;
        mIsSizeChangedDetected = true;

        invalidate();
        requestLayout();
    }

    protected Paint prepareSelectedPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        paint.setDither(true);
        paint.setAntiAlias(true);
        return paint;
    }

    public void setBubbleSelectedProvider(BubbleSelectedProvider mBubbleSelectedProvider) {
        this.mBubbleSelectedProvider = mBubbleSelectedProvider;
    }

    protected boolean isSelected(Bubble bubble) {
        if (mBubbleSelectedProvider == null) return false;
        return mBubbleSelectedProvider.isSelected(bubble);
    }

    protected void playClick() {
        playSoundEffect(SoundEffectConstants.CLICK);
    }

    public void setHallo(boolean hallo) {
        mIsHallo = hallo;
    }

    public boolean isHallo() {
        return mIsHallo;
    }

    public void setBubble(Bubble bubble) {
        mBubble = bubble;
    }

    public Bubble getBubble() {
        return mBubble;
    }

    /**
     * A non-zero default color wins; otherwise the stored bubble's color is used, or 0 when no
     * bubble is set. For example, a default of 0 with a bubble color of 0xFF2196F3 gives
     * 0xFF2196F3.
     */
    protected int getColor() {
        int color = mDefaultColor;
        if (color != 0) return color;
        return mBubble != null ? mBubble.getColor() : 0;
    }

    protected int getColor(Bubble bubble) {
        int color = mDefaultColor;
        if (color != 0) return color;
        return bubble != null ? bubble.getColor() : 0;
    }

    /**
     * Same rule as above, but static, with the default color passed in.
     */
    protected static int getColor(Bubble bubble, int defaultColor) {
        int color = defaultColor;
        if (color != 0) return color;
        return bubble != null ? bubble.getColor() : 0;
    }

    /**
     * Adds the bubble's own unread count to each direct child's count; children of children are
     * not visited. For example, own 2 with children 3 and 1 gives 6.
     */
    protected int getTotalUnreadCount() {
        if (mBubble != null) {
            int counter = mBubble.getUnreadCount();
            for (Bubble bubble : mBubble.getChildren()) {
                counter += bubble.getUnreadCount();
            }
            return counter;
        }
        return 0;
    }

    protected int getMainUnreadCount() {
        return mBubble != null ? mBubble.getUnreadCount() : 0;
    }

    protected static String getName(Bubble bubble) {
        return bubble != null ? BubbleUtils.getBubbleName(bubble) : null;
    }

    public void setListener(BubbleListener listener) {
        this.mListener = listener;
    }

    public void setDefaultColor(int defaultColor) {
        this.mDefaultColor = defaultColor;
    }

    private BubbleManager getBubbleManager() {
        return BriviRioApplication.getInstance().getCoreService().getBubbleManager();
    }

    /**
     * SINGLE bubbles return true without asking the BubbleManager; any other type defers to
     * isMeAdminOf. The bubble must not be null, because getType is called on it directly.
     */
    protected boolean isMeAdminOfOrSingle(Bubble bubble) {
        if (BubbleType.SINGLE.equals(bubble.getType())) {
            return true;
        } else {
            return getBubbleManager().isMeAdminOf(bubble);
        }
    }
}
