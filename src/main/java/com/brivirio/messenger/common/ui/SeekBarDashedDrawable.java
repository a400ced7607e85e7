/*
 * A Drawable that draws a seek bar's track as one dash per step, with gaps between the dashes.
 * Each draw reads the bar's current width, padding, max and thumb height, so it follows later
 * changes to the bar without extra calls.
 */
package com.brivirio.messenger.common.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

public class SeekBarDashedDrawable extends Drawable {
    
    private Paint   mPaint;
    private SeekBar mSeekBar;
    private float   mHeight;
    
    public SeekBarDashedDrawable(SeekBar seekBar, int color, float height) {
        mSeekBar = seekBar;
        mHeight = height;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(color);
    }
    
    @Override
    public void draw(Canvas canvas) {
        int count, width, height, offset, centerY;
        
        // The step width is the padded width divided by max, rounded. Example: 400 px and a max of
        // 4 give 100 px per dash.
        width = Math.round((mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight()) / (float)mSeekBar.getMax());
        offset = 0;
        height = (int) mHeight;
        centerY = mSeekBar.getThumb().getIntrinsicHeight() / 2;
        
        
        
        for (count = 0; count < mSeekBar.getMax(); count++) {
            
            int startPoint, endPoint;
            
            // Each dash after the first starts half the bar height in, and each dash but the last
            // ends half the height early, so the gap between neighbors is one bar height.
            startPoint = count == 0 ? offset : offset + height / 2;
            endPoint = count == (mSeekBar.getMax() - 1) ? offset + width : offset + width - (height /2);
            
            
            int topPoint, bottomPoint;
            // Dashes are centered vertically on the thumb's mid-height.
            topPoint = centerY - Math.round(mHeight/2);
            bottomPoint = Math.round(centerY + (mHeight/2));
            canvas.drawRect(new Rect(startPoint, topPoint, endPoint, bottomPoint),
                            mPaint);
            
            offset += width;
        }
    }
    
    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }
    
    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }
    
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
