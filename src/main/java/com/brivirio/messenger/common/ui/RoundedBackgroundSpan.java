/*
 * A text span that paints a rounded rectangle behind its characters and then draws them in its own
 * color. getSize reports the rounded text width. draw fills a rectangle from the span's x across
 * that width and the full line height, with corners equal to the small padding dimension, and then
 * draws the text at the baseline.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;

import com.brivirio.messenger.R;

public class RoundedBackgroundSpan extends ReplacementSpan {
    
    private int cornerRadius = 8;
    private int backgroundColor = 0;
    private int textColor = 0;
    
    /**
     * The background is a color resource resolved here, while the text color is already a color
     * value. Both overwrite the color of the paint passed to draw.
     */
    public RoundedBackgroundSpan(Context context, @ColorRes int backgroundColor, @ColorInt int textColor) {
        super();
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.padding_small);
        this.backgroundColor = context.getResources().getColor(backgroundColor);
        this.textColor = textColor;
    }
    
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        RectF rect = new RectF(x, top, x + measureText(paint, text, start, end), bottom);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }
    
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end));
    }
    
    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }
}
