/*
 * Builds on the drawee image view: init sets circle rounding on the hierarchy for pipeline images,
 * and onDraw clips directly set drawables to the same circle before drawing the ring last. The
 * colour and width setters redraw only on a real change. The colour starts at 0, which is fully
 * transparent, so no ring shows until both a width above 0 and a visible colour are set.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.facebook.drawee.generic.RoundingParams;

/**
 * Image view that shows its image cropped to a circle, with an optional coloured ring around it.
 * The ring is drawn over the image for loaded images and for drawables set directly alike. The
 * ring width defaults to 0 (no ring).
 */
public class BrivirioCircleImageView extends BrivirioImageView {

    /**
     * Has no initializer because init runs before this class's field initializers, and a declared
     * value would replace the paint set up there.
     */
    private Paint mBorderPaint;
    /**
     * Reused on every draw and reset each time, so onDraw allocates no Path.
     */
    private final Path mClipPath = new Path();
    private int mBorderWidth;

    public BrivirioCircleImageView(Context context) {
        super(context);
    }

    public BrivirioCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrivirioCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        // Runs inside the superclass constructor, so the paint exists before any setter or onDraw
        // can use it.
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(0);
        getHierarchy().setRoundingParams(RoundingParams.asCircle());
    }

    public void setBorderColor(int color) {
        if (mBorderPaint.getColor() != color) {
            mBorderPaint.setColor(color);
            invalidate();
        }
    }

    public int getBorderColor() {
        return mBorderPaint.getColor();
    }

    /**
     * @param width ring width in pixels; 0 removes the ring
     */
    public void setBorderWidth(int width) {
        if (mBorderWidth != width) {
            mBorderWidth = width;
            mBorderPaint.setStrokeWidth(width);
            invalidate();
        }
    }

    public int getBorderWidth() {
        return mBorderWidth;
    }

    /**
     * Shows the drawable (for example a coloured circle placeholder) with the ring in the given
     * colour.
     */
    public void setImageDrawable(Drawable drawable, int borderColor) {
        // Sets the colour first so that the new ring and the new image appear in the same redraw.
        setBorderColor(borderColor);
        setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Size and centre come from the padded content box; for example, width 120 with left
        // padding 10 and right padding 30 gives width 80 and cx 10 + 40 = 50.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        Drawable drawable = getDrawable();
        if (drawable != null && drawable != getTopLevelDrawable()) {
            // A drawable set directly bypasses the hierarchy and its rounding, so it is clipped to
            // the circle here.
            int saveCount = canvas.save();
            mClipPath.reset();
            mClipPath.addCircle(cx, cy, Math.min(width, height) / 2f, Path.Direction.CW);
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(saveCount);
        } else {
            super.onDraw(canvas);
        }
        // No ring when the width is 0 or the colour is fully transparent, which is also the
        // starting state.
        if (mBorderWidth <= 0 || mBorderPaint.getAlpha() == 0) {
            return;
        }
        // The stroke is centred on the path, so the radius is pulled in by half the width to keep
        // the whole ring inside the view.
        float radius = Math.min(width, height) / 2f - mBorderWidth / 2f;
        // Example: an 80-wide content box and a ring width of 10 give radius 40 - 5 = 35; a ring
        // width of 80 gives 0, so nothing is drawn.
        if (radius > 0) {
            canvas.drawCircle(cx, cy, radius, mBorderPaint);
        }
    }
}
