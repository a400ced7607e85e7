/*
 * Draws a count badge. Each draw asks the subclass for the count, skips drawing when the count is
 * not positive, fills a circle at the centre of the bounds and writes the count over it. The
 * intrinsic size is the given diameter. Alpha applies to both the circle and the text, while a
 * colour filter tints only the circle.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.R;

/**
 * Filled circle of the given size with a count in its middle, as a badge. Subclasses say where the
 * count comes from; it is read on every draw. Nothing is drawn while the count is zero or less.
 * Counts above 99 show as "99+".
 */
public abstract class CircleDrawable extends Drawable {

    private final int mSize;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBounds = new Rect();

    /**
     * @param size     diameter in pixels
     * @param fontSize text size in pixels
     */
    public CircleDrawable(Context context, int size, int fontSize) {
        mSize = size;
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTextSize(fontSize);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public abstract int getCount();

    @Override
    public void draw(Canvas canvas) {
        int count = getCount();
        if (count <= 0) {
            return;
        }
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Never larger than the bounds allow: with size 36 and bounds of 40 by 30, the radius is
        // 15.
        float radius = Math.min(mSize, Math.min(bounds.width(), bounds.height())) / 2f;
        canvas.drawCircle(cx, cy, radius, mCirclePaint);

        // A count of 150 shows as "99+".
        String text = count > 99 ? "99+" : String.valueOf(count);
        // Fills the reused mTextBounds with the box of the glyphs actually drawn for this text.
        mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        // Baseline placed so that the glyphs' box is centred vertically.
        canvas.drawText(text, cx, cy + mTextBounds.height() / 2f, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mCirclePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle is filtered; the text keeps its own colour.
        mCirclePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since only a circle is drawn and the corners of the
        // bounds stay empty.
        return PixelFormat.TRANSLUCENT;
    }
}
