/*
 * Draws a value/total share as a ring: first a dimmed full disc in the arc colour, then a wedge
 * from the top sized by the share, then an inner disc that hides the centre and leaves a ring,
 * with the percentage centred on top. showValue stores the numbers and either sets the phase to 1
 * or runs a one-second animator from 0 to 1 whose updates redraw. onDraw multiplies both the wedge
 * angle and the text by that phase, so the two grow together. The setters only change a paint or a
 * stored option and then redraw.
 */
package com.brivirio.messenger.common.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Locale;

/**
 * Round percentage display: a ring whose coloured arc shows the value as a share of the total,
 * starting at the top and going clockwise, an inner disc, and the percentage as text in the
 * middle. The whole ring is drawn in the arc colour at the dim alpha under the arc.
 */
public class CircleDisplay extends View {

    private static final long ANIMATION_DURATION = 1000;

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBox = new RectF();

    /**
     * Applied as a fraction of the arc colour's own alpha; 80 over an opaque colour gives alpha
     * 80.
     */
    private int mDimAlpha = 80;
    private float mValueWidthPercent = 50f;
    private boolean mTouchEnabled = true;

    private float mValue;
    private float mTotal = 100f;
    /**
     * Share of the value drawn so far, 0..1, advanced by the animation.
     */
    private float mPhase = 1f;
    private ValueAnimator mAnimator;

    public CircleDisplay(Context context) {
        this(context, null);
    }

    public CircleDisplay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mArcPaint.setStyle(Paint.Style.FILL);
        mArcPaint.setColor(Color.rgb(192, 255, 140));
        mInnerCirclePaint.setStyle(Paint.Style.FILL);
        mInnerCirclePaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.BLACK);
    }

    public void setColor(int color) {
        mArcPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setInnerCircleColor(int color) {
        mInnerCirclePaint.setColor(color);
        invalidate();
    }

    /**
     * Alpha (0..255) of the full ring drawn under the value arc.
     */
    public void setDimAlpha(int alpha) {
        mDimAlpha = Math.max(0, Math.min(255, alpha));
        invalidate();
    }

    /**
     * Width of the ring as a percentage of the radius.
     */
    public void setValueWidthPercent(float percent) {
        mValueWidthPercent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    /**
     * With false the view ignores touches.
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * Shows toShow as a share of total, as a percentage.
     *
     * @param animated whether the arc grows from 0 over a second
     */
    public void showValue(float toShow, float total, boolean animated) {
        mValue = toShow;
        mTotal = total;
        // Cancelled so an earlier animation cannot keep writing mPhase once the new value is set.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (animated) {
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setDuration(ANIMATION_DURATION);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mPhase = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.start();
        } else {
            mPhase = 1f;
            invalidate();
        }
    }

    public float getValue() {
        return mValue;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the update listener from invalidating a view that is no longer attached.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Largest circle that fits the padded area, centred in it; a zero or negative size draws
        // nothing.
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        mCircleBox.set(cx - radius, cy - radius, cx + radius, cy + radius);

        int color = mArcPaint.getColor();
        int alpha = Color.alpha(color);
        // The full ring, dimmed.
        mArcPaint.setAlpha(alpha * mDimAlpha / 255);
        canvas.drawCircle(cx, cy, radius, mArcPaint);
        // The value arc.
        mArcPaint.setAlpha(alpha);
        // The share is clamped to 0..1 for the wedge only, and a total of zero or less draws no
        // wedge. For a value of 25 out of 100 at phase 1, the wedge sweeps 90 degrees clockwise
        // from the top (270 degrees).
        float share = mTotal > 0 ? Math.max(0f, Math.min(1f, mValue / mTotal)) : 0f;
        // Drawn with its centre, as a filled wedge; the inner disc drawn next turns it into a ring
        // segment.
        canvas.drawArc(mCircleBox, 270f, 360f * share * mPhase, true, mArcPaint);
        // Resets the alpha changed above, so the next draw starts from the configured colour.
        mArcPaint.setColor(color);

        // With radius 100 and the default 50 percent, the inner disc has radius 50 and the ring is
        // 50 wide; at 100 percent the inner disc disappears.
        float innerRadius = radius * (1f - mValueWidthPercent / 100f);
        canvas.drawCircle(cx, cy, innerRadius, mInnerCirclePaint);

        // Unlike the wedge, the text is not clamped: 150 of 100 shows a full ring and 150%.
        float percent = mTotal > 0 ? mValue / mTotal * 100f * mPhase : 0f;
        // Rounded to a whole number with US digits, so 33.6 shows as 34%.
        String text = String.format(Locale.US, "%.0f%%", percent);
        mTextPaint.setTextSize(radius / 2.5f);
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down far
        // enough to centre the glyphs on cy.
        canvas.drawText(text, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            // The touch is not consumed, so the parent can handle it.
            return false;
        }
        return super.onTouchEvent(event);
    }
}
