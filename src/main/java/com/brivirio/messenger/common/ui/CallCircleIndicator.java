/*
 * Draws a centred row of dots and, while its looping animator runs, sweeps a highlight across
 * them. The animator feeds a progress value from 0 to the dot count, and each update stores that
 * value and redraws. onDraw turns each dot's distance behind that value into an alpha and a size.
 * Stopping the animation or detaching the view cancels the animator and resets progress, which
 * returns every dot to the dim, small state. Changing the dot count while the animation runs
 * restarts the animator, so its range and duration follow the new count.
 */
package com.brivirio.messenger.common.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Row of dots that light up one after another in a loop, shown while a call is being connected.
 */
public class CallCircleIndicator extends View {

    private static final float DOT_RADIUS_DP = 4f;
    private static final float DOT_SPACING_DP = 8f;
    /**
     * Milliseconds per dot; one loop lasts this times the dot count, for example 1200 ms for three
     * dots.
     */
    private static final long STEP_DURATION = 400;
    /**
     * Alpha of an unlit dot, before it is scaled by the paint's own alpha.
     */
    private static final int DIM_ALPHA = 0x40;

    private int mDotsCount = 3;
    /**
     * Animator value from 0 to mDotsCount; the dot whose index equals its whole part is the one
     * being lit.
     */
    private float mProgress;
    private ValueAnimator mAnimator;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;

    public CallCircleIndicator(Context context) {
        this(context, null);
    }

    public CallCircleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallCircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DOT_RADIUS_DP, getResources().getDisplayMetrics());
        mSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DOT_SPACING_DP, getResources().getDisplayMetrics());
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
    }

    public void setDotsCount(int dotsCount) {
        // At least one dot, so the measured and drawn row is never empty and never has a negative
        // width.
        mDotsCount = Math.max(1, dotsCount);
        if (mAnimator != null && mAnimator.isRunning()) {
            startAnimation();
        }
        requestLayout();
        invalidate();
    }

    public int getDotsCount() {
        return mDotsCount;
    }

    /**
     * Starts lighting the dots in turn, repeating until {@link #stopAnimation()}.
     */
    public void startAnimation() {
        // Cancels any running loop first, so repeated calls never leave two animators writing
        // mProgress.
        stopAnimation();
        mAnimator = ValueAnimator.ofFloat(0f, mDotsCount);
        mAnimator.setDuration(STEP_DURATION * mDotsCount);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mProgress = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Row width is every diameter plus the gaps between dots: three dots of radius 4dp with
        // 8dp gaps need 24 + 16 = 40dp before padding.
        int desiredWidth = (int) Math.ceil(mDotsCount * mRadius * 2 + (mDotsCount - 1) * mSpacing)
                + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) Math.ceil(mRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowWidth = mDotsCount * mRadius * 2 + (mDotsCount - 1) * mSpacing;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + (contentWidth - rowWidth) / 2f + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Read before the per-dot setAlpha calls; the colour is restored after the loop, so the
        // next draw reads the same base alpha again.
        int baseAlpha = Color.alpha(mPaint.getColor());
        int color = mPaint.getColor();
        for (int i = 0; i < mDotsCount; i++) {
            // The dot at the current step is fully lit and fades out over the next steps.
            float behind = mProgress - i;
            if (behind < 0) {
                // Wraps so each dot's distance runs from 0 up to the dot count: with three dots
                // and progress 1.5, dot 0 is 1.5 behind, dot 1 is 0.5 behind and dot 2 is 2.5
                // behind.
                behind += mDotsCount;
            }
            // Only a dot less than one step behind is lit, so in that example dot 1 gets light 0.5
            // and the others get 0; with no animator every dot stays unlit.
            float light = mAnimator == null ? 0f : Math.max(0f, 1f - behind);
            // Light 0.5 gives 64 + 191 * 0.5, truncated to 159.
            int alpha = (int) (DIM_ALPHA + (255 - DIM_ALPHA) * light);
            mPaint.setAlpha(alpha * baseAlpha / 255);
            // Unlit dots shrink to three quarters of the radius and grow back to full size as they
            // light.
            canvas.drawCircle(x, y, mRadius * (0.75f + 0.25f * light), mPaint);
            x += mRadius * 2 + mSpacing;
        }
        mPaint.setColor(color);
    }
}
