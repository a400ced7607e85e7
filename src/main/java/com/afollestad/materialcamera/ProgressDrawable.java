/*
 * Draws a circular progress ring as a Drawable: a faint full-circle track with a solid arc on top
 * whose sweep follows the stored progress fraction. The two paints share one colour and stroke
 * width but differ in alpha. setProgress stores the fraction and asks the host to redraw, and draw
 * builds the oval from the current bounds each time.
 */
package com.afollestad.materialcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * A simple Drawable that draws a progress circle.
 */
public class ProgressDrawable extends Drawable {

    /**
     * Converts dp to pixels by scaling by densityDpi/160 and truncating, so 3 dp at 480 dpi gives
     * 3 * 480 / 160 = 9 px.
     */
    public static int dp2px(Context ctx, float dps) {
        final float scale = ctx.getResources().getDisplayMetrics().densityDpi;
        return (int) (dps * scale / 160f);
    }

    private Paint mPaint1;
    private Paint mPaint2;
    private RectF mRectF;
    private float mProgress;
    private int mOffset;

    public ProgressDrawable(Context context) {
        this(context, android.R.color.white, dp2px(context, 3));
    }

    public ProgressDrawable(Context context, @ColorRes int color, int strokeWidth) {
        super();
        mPaint1 = new Paint();
        mPaint2 = new Paint();
        mProgress = 0;
        // Ring margin of 5 dp, used by draw to pull the oval in from the bounds.
        mOffset = dp2px(context, 5);

        int colorRes = ContextCompat.getColor(context, color);

        mPaint1.setColor(colorRes);
        mPaint1.setStrokeCap(Paint.Cap.SQUARE);
        mPaint1.setStyle(Paint.Style.STROKE);
        mPaint1.setAntiAlias(true);
        mPaint1.setStrokeWidth(strokeWidth);

        // ANDing with the mask keeps the RGB bits and only the alpha bits present in 0x50, so
        // opaque white 0xffffffff becomes 0x50ffffff for a translucent track.
        mPaint2.setColor(colorRes & 0x50ffffff);
        mPaint2.setStrokeCap(Paint.Cap.SQUARE);
        mPaint2.setStyle(Paint.Style.STROKE);
        mPaint2.setAntiAlias(true);
        mPaint2.setStrokeWidth(strokeWidth);
    }

    public void setProgress(float progress) {
        this.mProgress = progress;
        // invalidateSelf prompts the host view to redraw through its callback, which then calls
        // draw with the new fraction.
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        mRectF = new RectF(bounds);
        // Left and top are set to mOffset, while right and bottom are pulled in by mOffset from
        // the bounds.
        mRectF.left = mOffset;
        mRectF.right -= mOffset;
        mRectF.top = mOffset;
        mRectF.bottom -= mOffset;
        canvas.drawArc(mRectF, 0f, 360f, false, mPaint2);
        // The sweep is 360 times the fraction, so 0.25 draws a quarter arc clockwise from the
        // three o'clock position; the value is not clamped.
        canvas.drawArc(mRectF, 0f, 360f * mProgress, false, mPaint1);
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
