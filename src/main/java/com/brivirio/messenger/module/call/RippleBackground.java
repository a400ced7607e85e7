/*
 * Draws a fixed-layout incoming-call panel and turns taps into listener calls. Sizes are converted
 * from dp once in the constructor, while positions are computed from the current width, height and
 * padding on every draw and every touch, so drawing and hit testing always agree. A ValueAnimator
 * drives a phase from 0 to 1 that onDraw turns into growing, fading rings; the owner must start
 * the animation, and it stops on detach. A press is tracked from down to up and counts only when
 * it ends on the same button.
 */
package com.brivirio.messenger.module.call;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Incoming-call panel: an accept button in the middle with ripples spreading out from it while
 * the call waits, a decline button at the lower left and a message button at the lower right.
 * A tap on a button is reported to the {@link CallViewListener}.
 */
public class RippleBackground extends View {

    /**
     * The rings are offset by 1/RIPPLE_COUNT of a cycle, so with 3 rings and 3000 ms a new ring
     * leaves the button every second.
     */
    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION = 3000;
    private static final float BUTTON_RADIUS_DP = 32f;
    private static final float SMALL_BUTTON_RADIUS_DP = 26f;
    /**
     * The size asked for in onMeasure before padding is added; the parent may still impose a
     * different size.
     */
    private static final float MIN_SIZE_DP = 240f;

    private static final int COLOR_ACCEPT = 0xFF2EBD59;
    private static final int COLOR_DECLINE = 0xFFE53935;
    private static final int COLOR_MESSAGE = 0xFF757575;

    /**
     * Values for mPressedButton and the result of buttonAt; BUTTON_NONE means no button is under
     * the finger.
     */
    private static final int BUTTON_NONE = 0;
    private static final int BUTTON_ACCEPT = 1;
    private static final int BUTTON_DECLINE = 2;
    private static final int BUTTON_MESSAGE = 3;

    private CallViewListener mCallViewListener;
    private ValueAnimator mAnimator;
    /**
     * The current fraction of the ripple cycle, from 0 to 1, set by the animator.
     */
    private float mRipplePhase;

    private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The path and rect are reused on every draw, so onDraw allocates nothing.
     */
    private final Path mGlyphPath = new Path();
    private final RectF mTempRect = new RectF();

    private final float mButtonRadius;
    private final float mSmallButtonRadius;
    private final float mMinSize;
    private int mPressedButton = BUTTON_NONE;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mButtonRadius = dp(BUTTON_RADIUS_DP);
        mSmallButtonRadius = dp(SMALL_BUTTON_RADIUS_DP);
        mMinSize = dp(MIN_SIZE_DP);
        mRipplePaint.setStyle(Paint.Style.FILL);
        mRipplePaint.setColor(COLOR_ACCEPT);
        mButtonPaint.setStyle(Paint.Style.FILL);
        mGlyphPaint.setStyle(Paint.Style.STROKE);
        mGlyphPaint.setStrokeCap(Paint.Cap.ROUND);
        mGlyphPaint.setStrokeJoin(Paint.Join.ROUND);
        mGlyphPaint.setStrokeWidth(dp(3));
        mGlyphPaint.setColor(Color.WHITE);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setCallViewListener(CallViewListener callViewListener) {
        mCallViewListener = callViewListener;
    }

    public void startRippleAnimation() {
        // A second start while the animation is running keeps the existing animator, so the phase
        // does not jump.
        if (isRippleAnimationRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(RIPPLE_DURATION);
        // It repeats forever at constant speed, the phase wrapping from 1 back to 0, so only
        // stopRippleAnimation or detaching ends it.
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRipplePhase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopRippleAnimation() {
        // Clearing mAnimator is what hides the rings, because onDraw draws them only while it is
        // set; the invalidate call redraws the view without them.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        invalidate();
    }

    public boolean isRippleAnimationRunning() {
        return mAnimator != null && mAnimator.isRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops the endless animator from invalidating a view that is no
        // longer shown.
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the wanted size within AT_MOST and UNSPECIFIED specs and takes the
        // parent's size for EXACTLY. For example, at a density of 2, 240 dp is 480 px, plus
        // padding.
        int size = (int) Math.ceil(mMinSize);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    private float contentLeft() {
        return getPaddingLeft();
    }

    private float contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private float acceptX() {
        return contentLeft() + contentWidth() / 2f;
    }

    private float acceptY() {
        return getPaddingTop() + contentHeight() / 2f;
    }

    private float lowerY() {
        // The centre of the bottom row is one small radius plus 8 dp above the bottom padding
        // edge, so the circle stays 8 dp clear of it; declineX and messageX use the same inset
        // from the sides.
        return getPaddingTop() + contentHeight() - mSmallButtonRadius - dp(8);
    }

    private float declineX() {
        return contentLeft() + mSmallButtonRadius + dp(8);
    }

    private float messageX() {
        return contentLeft() + contentWidth() - mSmallButtonRadius - dp(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = acceptX();
        float cy = acceptY();
        // Rings grow to half the shorter content side; for example, 480 by 600 px of content gives
        // a largest ring of 240 px.
        float maxRadius = Math.min(contentWidth(), contentHeight()) / 2f;

        if (mAnimator != null) {
            // Evenly spaced rings grow from the button outwards and fade as they grow.
            for (int i = 0; i < RIPPLE_COUNT; i++) {
                // For example, at phase 0.8 the offsets 0, 1/3 and 2/3 give ring phases 0.8, 0.133
                // and 0.467; the first ring is near full size with alpha 0x60 × 0.2 = 19, and the
                // second has just left the button.
                float phase = (mRipplePhase + i / (float) RIPPLE_COUNT) % 1f;
                float radius = mButtonRadius + (maxRadius - mButtonRadius) * phase;
                mRipplePaint.setAlpha((int) (0x60 * (1f - phase)));
                canvas.drawCircle(cx, cy, radius, mRipplePaint);
            }
        }

        // The buttons are drawn after the rings, so they stay on top of them.
        drawButton(canvas, cx, cy, mButtonRadius, COLOR_ACCEPT, mPressedButton == BUTTON_ACCEPT);
        drawAcceptGlyph(canvas, cx, cy, mButtonRadius);

        float ly = lowerY();
        drawButton(canvas, declineX(), ly, mSmallButtonRadius, COLOR_DECLINE, mPressedButton == BUTTON_DECLINE);
        drawDeclineGlyph(canvas, declineX(), ly, mSmallButtonRadius);

        drawButton(canvas, messageX(), ly, mSmallButtonRadius, COLOR_MESSAGE, mPressedButton == BUTTON_MESSAGE);
        drawMessageGlyph(canvas, messageX(), ly, mSmallButtonRadius);
    }

    private void drawButton(Canvas canvas, float cx, float cy, float radius, int color, boolean pressed) {
        // setColor also resets the alpha from the opaque color, so a pressed alpha set for one
        // button does not carry over to the next.
        mButtonPaint.setColor(color);
        if (pressed) {
            mButtonPaint.setAlpha(0xB0);
        }
        canvas.drawCircle(cx, cy, radius, mButtonPaint);
    }

    /**
     * A check mark.
     */
    private void drawAcceptGlyph(Canvas canvas, float cx, float cy, float radius) {
        // The points are fractions of s, which is 0.4 of the radius, around the centre: from the
        // left middle down to just left of centre, then up to the upper right.
        float s = radius * 0.4f;
        mGlyphPath.reset();
        mGlyphPath.moveTo(cx - s, cy);
        mGlyphPath.lineTo(cx - s * 0.25f, cy + s * 0.75f);
        mGlyphPath.lineTo(cx + s, cy - s * 0.6f);
        canvas.drawPath(mGlyphPath, mGlyphPaint);
    }

    /**
     * A cross.
     */
    private void drawDeclineGlyph(Canvas canvas, float cx, float cy, float radius) {
        float s = radius * 0.35f;
        canvas.drawLine(cx - s, cy - s, cx + s, cy + s, mGlyphPaint);
        canvas.drawLine(cx - s, cy + s, cx + s, cy - s, mGlyphPaint);
    }

    /**
     * A speech bubble.
     */
    private void drawMessageGlyph(Canvas canvas, float cx, float cy, float radius) {
        float w = radius * 0.5f;
        float h = radius * 0.35f;
        // The body is shifted up by a tenth of the radius to leave room for the tail drawn below
        // its bottom edge.
        mTempRect.set(cx - w, cy - h - radius * 0.1f, cx + w, cy + h - radius * 0.1f);
        float corner = radius * 0.12f;
        mGlyphPath.reset();
        mGlyphPath.addRoundRect(mTempRect, corner, corner, Path.Direction.CW);
        mGlyphPath.moveTo(cx - w * 0.4f, mTempRect.bottom);
        mGlyphPath.lineTo(cx - w * 0.6f, mTempRect.bottom + radius * 0.25f);
        mGlyphPath.lineTo(cx - w * 0.05f, mTempRect.bottom);
        canvas.drawPath(mGlyphPath, mGlyphPaint);
    }

    private int buttonAt(float x, float y) {
        // A touch counts when it lies within a button's radius of its centre; the accept button is
        // tested first, so it wins where circles overlap on a small view.
        if (Math.hypot(x - acceptX(), y - acceptY()) <= mButtonRadius) {
            return BUTTON_ACCEPT;
        }
        if (Math.hypot(x - declineX(), y - lowerY()) <= mSmallButtonRadius) {
            return BUTTON_DECLINE;
        }
        if (Math.hypot(x - messageX(), y - lowerY()) <= mSmallButtonRadius) {
            return BUTTON_MESSAGE;
        }
        return BUTTON_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int button = buttonAt(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when the down misses every button lets the touch pass on, and
                // this view then gets no further events of that gesture.
                mPressedButton = button;
                invalidate();
                return button != BUTTON_NONE;
            case MotionEvent.ACTION_MOVE:
                // Sliding off the pressed button cancels the press for good; sliding back onto it
                // does not press it again, since only ACTION_DOWN sets mPressedButton.
                if (button != mPressedButton && mPressedButton != BUTTON_NONE) {
                    mPressedButton = BUTTON_NONE;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP: {
                int pressed = mPressedButton;
                mPressedButton = BUTTON_NONE;
                invalidate();
                // A button fires only if the finger went down and came up on it and nothing
                // cancelled the press in between.
                if (pressed != BUTTON_NONE && pressed == button && mCallViewListener != null) {
                    switch (pressed) {
                        case BUTTON_ACCEPT:
                            mCallViewListener.onAccept();
                            break;
                        case BUTTON_DECLINE:
                            mCallViewListener.onDecline();
                            break;
                        case BUTTON_MESSAGE:
                            mCallViewListener.onMessage();
                            break;
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                mPressedButton = BUTTON_NONE;
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers, fall through to the default View handling.
        return super.onTouchEvent(event);
    }
}
