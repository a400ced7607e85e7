/*
 * Draws a circular progress indicator centered in the view, and recomputes its geometry from the
 * current size on every draw. Callers set a maximum and a progress value. A positive progress with
 * a positive maximum draws a background ring, a colored arc starting at the bottom, and a cancel
 * icon in the middle. A progress of exactly zero draws the cancel icon and an arc that grows and
 * shrinks as it rotates, and posts another redraw about every 16 ms so the animation keeps running
 * until progress changes. A negative progress, or a positive progress with a maximum of zero or
 * less, draws nothing.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.utils.BitmapUtil;

public class LoadingProgressView extends View {

    /**
     * Packed ARGB colors, parsed once per instance; the determinate arc uses mProgressColor, while
     * the ring and the zero-progress spinner both use mProgressBackgroundColor.
     */
    private int mProgressColor = Color.parseColor("#19B935");
    private int mProgressBackgroundColor = Color.parseColor("#FFFFFF");

    /**
     * Cancel icon bitmap, obtained again from BitmapUtil.toBitmap on each draw that shows it.
     */
    private Bitmap mBitmap;
    /**
     * Center of the view in pixels, set at the start of each draw.
     */
    private int mPosX;
    private int mPosY;

    //실제 그려지는 원형의 반지름 값
    private int mMainRadius;
    /**
     * Ring radius is 84% of mMainRadius, which keeps the stroke inside the view: a 100x80 view
     * gives center (50,40), mMainRadius 40, ring radius 33.6 and stroke width about 7.73.
     */
    private float mProgressRadius;
    //진행률 그려지는 영영의 굵기
    private float mProgressWidth;
    //그려지는 진행률 원의 정보를 가지고 있는 객체
    private RectF mOval;

    /**
     * Neither setter clamps or validates; mMax must be positive for the determinate arc to appear.
     */
    private int mMax;
    private int mProgress;

    /**
     * Top-left corner for the cancel icon, chosen so the icon sits centered on the view.
     */
    private int mCancelButtonPosX;
    private int mCancelButtonPosY;

    public LoadingProgressView(Context context) {
        super(context);
        init();
    }

    public LoadingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingProgressView(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LoadingProgressView(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Nothing to prepare here; all geometry is computed in updateView on each draw.
     */
    private void init() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateView(canvas);
    }

    private void updateView(Canvas canvas) {
        // A new Paint is built each frame and shared by every shape, so each drawing step sets its
        // own color, style and width before use.
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        mPosX = getWidth() / 2;
        mPosY = getHeight() / 2;
        mMainRadius = Math.min(mPosX, mPosY);
        mProgressRadius = mMainRadius * 0.84f;
        mProgressWidth = mProgressRadius * 0.23f;
        mOval = new RectF(mPosX - mProgressRadius, mPosY - mProgressRadius, mPosX + mProgressRadius, mPosY + mProgressRadius);

        if (mProgress > 0 && mMax > 0) {
            //Background
            paint.setColor(mProgressBackgroundColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mProgressWidth);
            canvas.drawCircle(mPosX, mPosY, mProgressRadius, paint);

            //Path (progress Path)
            Path progressPath = new Path();
            paint.setColor(mProgressColor);
            paint.setStrokeWidth(mProgressWidth);
            // Maps the progress fraction to degrees: 50 of 200 gives 100*50/200 = 25, then times
            // 3.6 gives 90 degrees. Starting with 100.0f keeps the math in float, so integer
            // division never truncates.
            float sweepAngle = 100.0f * mProgress / mMax * 3.6f;
            // Any sweep above 350 degrees is snapped to a full circle, e.g. 98 of 100 gives 352.8
            // and draws 360.
            if (360 - sweepAngle < 10) {
                sweepAngle = 360;
            }
            // Angle 90 is the bottom of the oval on Android's clockwise canvas, so the arc grows
            // clockwise from six o'clock; forceMoveTo starts a fresh contour at the arc.
            progressPath.arcTo(mOval, 90, sweepAngle, true);
            canvas.drawPath(progressPath, paint);

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            mBitmap = BitmapUtil.toBitmap(ContextCompat.getDrawable(getContext(), R.drawable.ic_loading_cancel_white_vector), metrics);
            mBitmap.setHasAlpha(true);
            // Centers the icon by subtracting half its size from the view center.
            mCancelButtonPosX = mPosX - mBitmap.getWidth() / 2;
            mCancelButtonPosY = mPosY - mBitmap.getWidth() / 2;
            canvas.drawBitmap(mBitmap, mCancelButtonPosX, mCancelButtonPosY, paint);
        } else if (mProgress == 0) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            mBitmap = BitmapUtil.toBitmap(ContextCompat.getDrawable(getContext(), R.drawable.ic_loading_cancel_white_vector), metrics);
            mBitmap.setHasAlpha(true);
            mCancelButtonPosX = mPosX - mBitmap.getWidth() / 2;
            mCancelButtonPosY = mPosY - mBitmap.getWidth() / 2;
            canvas.drawBitmap(mBitmap, mCancelButtonPosX, mCancelButtonPosY, paint);

            // Rotation advances 16 degrees per frame, 16, 32 ... 352, then 368, which the next
            // frame resets to 0.
            if (mCurrentProgressRotation >= 360) {
                mCurrentProgressRotation = 0;
            } else {
                mCurrentProgressRotation += 16;
            }
            float currentAnimationStartAngle = 0;
            float currentAnimationSweepAngle = 0;
            // Up to 260 the start trails at one fifth of the rotation, so the arc grows: at 160 it
            // starts at 32 and sweeps 128. Past 260 the start catches up through 2*rotation - 360,
            // so the arc shrinks: at 320 it starts at 280 and sweeps 40.
            if (mCurrentProgressRotation <= 260) {
                currentAnimationStartAngle = 0 + mCurrentProgressRotation / 5;
                currentAnimationSweepAngle = mCurrentProgressRotation - currentAnimationStartAngle;
            } else {
                currentAnimationStartAngle = 0 + Math.max(mCurrentProgressRotation / 5, mCurrentProgressRotation - (360 - mCurrentProgressRotation));
                currentAnimationSweepAngle = mCurrentProgressRotation - currentAnimationStartAngle;
            }
            //Background
            paint.setStyle(Paint.Style.STROKE);
            Path progressPath = new Path();
            paint.setColor(mProgressBackgroundColor);
            paint.setStrokeWidth(mProgressWidth);
            progressPath.arcTo(mOval, currentAnimationStartAngle, currentAnimationSweepAngle, true);
            canvas.drawPath(progressPath, paint);

            // 1000 / 60 is 16 in integer math, so a redraw is posted about every 16 ms; each of
            // those draws posts the next, which keeps the loop alive while progress stays 0.
            postInvalidateDelayed(1000 / mProgressFramesPerSecond);
        }

        canvas.save();
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Triggers a redraw; setMax does not, so a new maximum only shows on the next draw.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * Spinner frame rate, used for the redraw delay, and its current rotation in degrees, which is
     * kept across draws.
     */
    int mProgressFramesPerSecond = 60;
    float mCurrentProgressRotation = 0;
}
