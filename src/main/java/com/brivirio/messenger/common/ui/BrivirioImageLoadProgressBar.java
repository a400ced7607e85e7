/*
 * The hierarchy passes each level update to onLevelChange, which stores the level, fires the
 * listener the first time the level reaches the maximum and asks for a redraw. draw then turns the
 * stored level into the length of a 6-unit bar along the bottom of the bounds.
 */
package com.brivirio.messenger.common.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Progress image for a drawee hierarchy (setProgressBarImage). The hierarchy reports the load
 * progress as the drawable level, 0 to 10000; this draws it as a thin bar along the bottom edge
 * and tells the listener once when the level reaches 10000 (image loaded).
 */
public class BrivirioImageLoadProgressBar extends Drawable {

    private static final int MAX_LEVEL = 10000;

    /**
     * Told once, when the image has fully loaded.
     */
    public interface ImageLoadingListener {
        void onImageLoaded();
    }

    private final ImageLoadingListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mLevel;
    /**
     * Makes the callback fire once; it is never reset, so a later load through the same drawable
     * does not notify again.
     */
    private boolean mLoaded;
    private final int mBarHeight = 6;

    public BrivirioImageLoadProgressBar(ImageLoadingListener listener) {
        mListener = listener;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x80FFFFFF);
    }

    @Override
    protected boolean onLevelChange(int level) {
        mLevel = level;
        if (level >= MAX_LEVEL && !mLoaded) {
            mLoaded = true;
            if (mListener != null) {
                mListener.onImageLoaded();
            }
        }
        invalidateSelf();
        // Returning true tells Drawable that the level change altered what is drawn.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing while nothing is loaded yet or once loading is complete.
        if (mLevel <= 0 || mLevel >= MAX_LEVEL) {
            return;
        }
        Rect bounds = getBounds();
        // Example: a 300-wide bounds at level 2500 gives right = left + 300 × 0.25 = left + 75;
        // the float cast keeps 2500 / 10000 from becoming 0.
        float right = bounds.left + bounds.width() * (mLevel / (float) MAX_LEVEL);
        canvas.drawRect(bounds.left, bounds.bottom - mBarHeight, right, bounds.bottom, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported translucent because only a thin strip of the bounds is painted and the rest
        // stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
