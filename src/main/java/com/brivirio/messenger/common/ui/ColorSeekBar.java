/*
 * Picks a colour by its position on a gradient bar. A position in 0..max maps to a fraction of the
 * bar, and colorAt blends the two neighbouring entries of COLORS at that fraction. The bar's
 * gradient spaces the same colours evenly, so the thumb's fill matches the bar beneath it. Touches
 * and setColorBarPosition clamp a position, store it, redraw and tell the listener, while setColor
 * searches every position for the closest colour. The bar rectangle is rebuilt when the size
 * changes, and before drawing if it is empty or its height has changed.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar of colours (black, the rainbow, white) with a thumb; dragging the thumb picks the
 * colour under it. Positions run from 0 to the max position.
 */
public class ColorSeekBar extends View {

    /**
     * Told about every colour change, by the user or by {@link #setColor(int)}.
     */
    public interface OnColorChangeListener {
        /**
         * @param colorBarPosition position on the colour bar, 0..max position
         * @param alphaBarPosition position on the alpha bar; there is none, so always 0 (opaque)
         * @param color            the picked colour
         */
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    /**
     * Colour stops, evenly spaced from one end of the bar to the other.
     */
    private static final int[] COLORS = {
            0xFF000000, 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
            0xFF00FF00, 0xFFFFFF00, 0xFFFFFFFF};

    private OnColorChangeListener mListener;
    /**
     * Number of steps along the bar. It is at least 1, so the divisions by it in getColor and
     * onDraw never divide by zero.
     */
    private int mMaxPosition = 100;
    private int mPosition;
    private float mBarHeight;
    private float mThumbRadius;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBarRect = new RectF();

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBarHeight = dp(4);
        mThumbRadius = dp(10);
        mThumbBorderPaint.setStyle(Paint.Style.STROKE);
        mThumbBorderPaint.setStrokeWidth(dp(2));
        mThumbBorderPaint.setColor(Color.WHITE);
        mThumbPaint.setStyle(Paint.Style.FILL);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        mListener = listener;
    }

    public void setMaxPosition(int maxPosition) {
        mMaxPosition = Math.max(1, maxPosition);
        // Keeps the current position in range when the maximum shrinks; the listener is not told.
        mPosition = Math.min(mPosition, mMaxPosition);
        invalidate();
    }

    public int getMaxPosition() {
        return mMaxPosition;
    }

    /**
     * @param barHeightDp height of the colour bar in dp
     */
    public void setBarHeight(float barHeightDp) {
        mBarHeight = dp(barHeightDp);
        // The thumb's radius is never smaller than the bar's height.
        mThumbRadius = Math.max(mThumbRadius, mBarHeight);
        requestLayout();
        invalidate();
    }

    public int getColorBarPosition() {
        return mPosition;
    }

    public void setColorBarPosition(int position) {
        // Clamped to 0..max; the listener is told even when the position is unchanged.
        mPosition = Math.max(0, Math.min(mMaxPosition, position));
        invalidate();
        notifyListener();
    }

    /**
     * The colour at the thumb.
     */
    public int getColor() {
        return colorAt(mPosition / (float) mMaxPosition);
    }

    /**
     * Moves the thumb to where the bar's colour is closest to the given one.
     */
    public void setColor(int color) {
        // Tries every position, so the cost grows with the max position. Ties keep the lowest
        // position, because only a strictly smaller distance replaces the best.
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int position = 0; position <= mMaxPosition; position++) {
            int candidate = colorAt(position / (float) mMaxPosition);
            long dr = Color.red(candidate) - Color.red(color);
            long dg = Color.green(candidate) - Color.green(color);
            long db = Color.blue(candidate) - Color.blue(color);
            // Squared distance in RGB; alpha is ignored.
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = position;
            }
        }
        setColorBarPosition(best);
    }

    private void notifyListener() {
        if (mListener != null) {
            // The alpha position is always 0, as this bar has no alpha part.
            mListener.onColorChangeListener(mPosition, 0, getColor());
        }
    }

    /**
     * Colour at the fraction (0..1) of the bar, blended between the neighbouring colour stops.
     */
    private static int colorAt(float fraction) {
        // With eight stops and fraction 0.5, scaled is 3.5, giving index 3 and t 0.5, so the
        // result lies halfway between COLORS[3] and COLORS[4].
        float scaled = Math.max(0f, Math.min(1f, fraction)) * (COLORS.length - 1);
        int index = (int) scaled;
        // Fraction 1 lands exactly on the last stop, which has no next stop to blend with.
        if (index >= COLORS.length - 1) {
            return COLORS[COLORS.length - 1];
        }
        float t = scaled - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for the thumb plus padding and a 4dp margin; the width is whatever the
        // parent offers.
        int desiredHeight = (int) Math.ceil(mThumbRadius * 2 + getPaddingTop() + getPaddingBottom() + dp(4));
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBar();
    }

    private void updateBar() {
        // The bar is inset by the thumb radius on each side, so the thumb at either end stays
        // inside the view.
        float left = getPaddingLeft() + mThumbRadius;
        float right = getWidth() - getPaddingRight() - mThumbRadius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // max keeps the rectangle from inverting when the view is narrower than two thumb radii.
        mBarRect.set(left, centerY - mBarHeight / 2, Math.max(left, right), centerY + mBarHeight / 2);
        // Null positions spread the colours evenly, matching the spacing that colorAt uses.
        mBarPaint.setShader(new LinearGradient(mBarRect.left, 0, mBarRect.right, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilds after setBarHeight, which changes the height without a size change, or when no
        // size has been applied yet.
        if (mBarRect.width() <= 0 || mBarRect.height() != mBarHeight) {
            updateBar();
        }
        float radius = mBarHeight / 2;
        canvas.drawRoundRect(mBarRect, radius, radius, mBarPaint);

        // Position 50 of 100 on a bar running from 20 to 220 puts the thumb at 120.
        float thumbX = mBarRect.left + mBarRect.width() * mPosition / mMaxPosition;
        float thumbY = mBarRect.centerY();
        mThumbPaint.setColor(getColor());
        canvas.drawCircle(thumbX, thumbY, mThumbRadius - mThumbBorderPaint.getStrokeWidth() / 2, mThumbPaint);
        canvas.drawCircle(thumbX, thumbY, mThumbRadius - mThumbBorderPaint.getStrokeWidth() / 2, mThumbBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over a drag that starts on the bar.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mBarRect.width() > 0) {
                    // Inverse of the thumb placement: x 120 on that bar gives fraction 0.5 and,
                    // with max 100, position 50. Touches beyond either end clamp to 0 or max.
                    float fraction = (event.getX() - mBarRect.left) / mBarRect.width();
                    int position = Math.round(Math.max(0f, Math.min(1f, fraction)) * mMaxPosition);
                    // Only a change of position notifies the listener, so holding still does not
                    // repeat the callback.
                    if (position != mPosition) {
                        setColorBarPosition(position);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Consumed without moving the thumb, so the last position stays.
                return true;
        }
        return super.onTouchEvent(event);
    }
}
