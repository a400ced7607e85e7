/*
 * Draws the FAQ overlay: a translucent dark layer over its children with transparent holes at each
 * FaqElement, plus white arrows and captions pointing at them. The layer is rendered into an
 * off-screen bitmap sized to the view, drawn over the children in dispatchDraw, and dropped on
 * every layout so the next draw rebuilds it at the new size. setFaqElements must be called before
 * the first draw, since building the layer walks the element list.
 */
package com.brivirio.messenger.module.faq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.utils.AndroidUtil;

import java.util.List;

public class FaqView extends LinearLayout {

    /**
     * Cached overlay layer; null means dispatchDraw rebuilds it before drawing.
     */
    private Bitmap bitmap;
    private List<FaqElement> mFaqElements;

    public FaqView(Context context) {
        super(context);
    }

    public FaqView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaqView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FaqView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Children are drawn first so the overlay and its holes land on top of them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (bitmap == null) {
            createWindowFrame();
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    /**
     * Bitmap.createBitmap throws for a zero width or height, so this only works once the view has
     * a size from layout.
     */
    protected void createWindowFrame() {

        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas osCanvas = new Canvas(bitmap);

        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());

        Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setColor(ContextCompat.getColor(getContext(), R.color.black_alpha_middle));
        osCanvas.drawRect(outerRectangle, outerPaint);

        // SRC_OUT keeps source times one minus destination alpha; with a transparent source every
        // pixel under a shape becomes fully transparent, punching a hole in the dark layer.
        Paint eraserPaint = new Paint();
        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setDither(true);
        eraserPaint.setAntiAlias(true);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        for (FaqElement element : mFaqElements) {

            float cx = element.getX() + element.getWidth() / 2;
            float cy = element.getY() + element.getHeight() / 2;
            // This 4dp value is the padding added around the hole, not a corner radius.
            float radius = AndroidUtil.dpToPx(4);

            // Square elements get a circle of half the width, plus padding when set. Example: a 48
            // px square with dpToPx(4) returning 12 gives radius 24 + 12 = 36.
            if (element.getWidth() == element.getHeight()) {
                float fixedRadius = (element.isNeedPadding()) ? element.getWidth() / 2 + radius : element.getWidth() / 2;
                float cxFixed = cx;
                float cyFixed = cy;

                osCanvas.drawCircle(cxFixed, cyFixed, fixedRadius, eraserPaint);

            } else {
                // Any other shape gets a rectangle with 20dp rounded corners, widened by the 4dp
                // padding on every side when set.
                float fixedX1 = element.getX();
                float fixedY1 = element.getY();
                float fixedX2 = element.getX() + element.getWidth();
                float fixedY2 = element.getY() + element.getHeight();
                if (element.isNeedPadding()) {
                    fixedX1 -= radius;
                    fixedY1 -= radius;
                    fixedX2 += radius;
                    fixedY2 += radius;
                }
                float roundRadius = AndroidUtil.dpToPx(20);
                osCanvas.drawRoundRect(new RectF(fixedX1, fixedY1, fixedX2, fixedY2), roundRadius, roundRadius, eraserPaint);
            }

            // Only BOTTOM and TOP draw an arrow and caption; other directions leave just the hole
            // with no text.
            switch (element.getArrowDirection()){
                case FaqElement.ARROW_DIRECTION_BOTTOM:
                    //draw a bottom arrow
                    drawBottomArrow(osCanvas, element);
                    break;

                case FaqElement.ARROW_DIRECTION_TOP:
                    //draw a top arrow
                    drawTopArrow(osCanvas, element);
                    break;
            }
        }
    }

    /**
     * Draws a curved line ending just above the element, a head pointing down at it, and the
     * caption stacked above the line's top.
     */
    private void drawBottomArrow(Canvas canvas, FaqElement faqElement) {

        Paint arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(AndroidUtil.dpToPx(3));
        arrowPaint.setColor(Color.WHITE);

        float cx = faqElement.getX() + faqElement.getWidth() / 2;
        float positionTop = faqElement.getY();
        float length = AndroidUtil.dpToPx((faqElement.getLineSizeDp() > 0) ? faqElement.getLineSizeDp() : 150);
        float israel = AndroidUtil.dpToPx(10);
        float borderSize = AndroidUtil.dpToPx(6);
        float padding = AndroidUtil.dpToPx(4);
        float textSize = AndroidUtil.dpToPx(16);
        if (faqElement.isNeedPadding())
            padding *= 2;

        Path path = new Path();

        RectF rectF = new RectF();
        // The oval is three borderSize wide, centered half a borderSize right of cx when mirrored
        // and left of it otherwise.
        float left, right;
        if (faqElement.isMirror()) {
            left = cx - borderSize;
            right = cx + borderSize * 2;
        } else {
            left = cx - borderSize * 2;
            right = cx + borderSize;
        }
        // The oval runs from length above the element's top down to padding above it, so one end
        // of the arc lands near the arrowhead.
        rectF.set(left, positionTop - length, right, positionTop - padding);

        // Angles run clockwise from three o'clock: unmirrored, the arc goes from 290° through 0°
        // to 80° and bends right; mirrored, from 100° through 180° to 250° and bends left.
        if (faqElement.isMirror()) {
            path.addArc(rectF, 100, 150);
        } else {
            path.addArc(rectF, 290, 150);
        }

        // Two 10dp strokes start 2 px either side of cx at the tip and rise toward the opposite
        // side, crossing just above the tip to form the head.
        path.moveTo(cx + 2, positionTop - padding);
        path.lineTo(cx + 2 - israel, positionTop - israel - padding);
        path.moveTo(cx - 2, positionTop - padding);
        path.lineTo(cx - 2 + israel, positionTop - israel - padding);

        canvas.drawPath(path, arrowPaint);

        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setTextSize(textSize);
        arrowPaint.setStrokeWidth(AndroidUtil.dpToPx(1));
        // Lines are placed bottom-up: the last one's baseline is at element top minus length minus
        // padding, and each earlier line sits one textSize higher; with three lines, i=0 is two
        // textSize above the last. All lines start at the element's left edge.
        String[] splitted = faqElement.getText().split("\n");
        for(int i=0; i<splitted.length; i++) {
            canvas.drawText(splitted[i], faqElement.getX(), faqElement.getY() - length - padding - (Math.abs((splitted.length-1) - i) * textSize), arrowPaint);
        }
    }

    /**
     * Draws the same arrow flipped below the element: the arc hangs from padding below its bottom
     * edge, the head points up, and the caption starts 16dp below the arc's lower end.
     */
    private void drawTopArrow(Canvas canvas, FaqElement faqElement) {

        Paint arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(AndroidUtil.dpToPx(3));
        arrowPaint.setColor(Color.WHITE);

        float length = AndroidUtil.dpToPx((faqElement.getLineSizeDp() > 0) ? faqElement.getLineSizeDp() : 150);
        float israel = AndroidUtil.dpToPx(10);
        float borderSize = AndroidUtil.dpToPx(6);
        float padding = AndroidUtil.dpToPx(4);
        float textSize = AndroidUtil.dpToPx(16);
        float cx = faqElement.getX() + faqElement.getWidth() / 2;
        if (faqElement.isNeedPadding())
            padding *= 2;

        Path path = new Path();

        RectF rectF = new RectF();
        float left, right;
        if (faqElement.isMirror()) {
            left = cx - borderSize;
            right = cx + borderSize * 2;
        } else {
            left = cx - borderSize * 2;
            right = cx + borderSize;
        }

        // Example: y 100, height 50, padding 12 and length 450 put the arc between 162 and 612.
        float top = faqElement.getY() + faqElement.getHeight() + padding;
        float bottom = top + length;
        rectF.set(left, top, right, bottom);

        if (faqElement.isMirror()) {
            path.addArc(rectF, 100, 150);
        } else {
            path.addArc(rectF, 290, 150);
        }

        path.moveTo(cx + 2, faqElement.getY() + faqElement.getHeight() + padding);
        path.lineTo(cx + 2 - israel, faqElement.getY() + faqElement.getHeight() + israel + padding);
        path.moveTo(cx - 2, faqElement.getY() + faqElement.getHeight() + padding);
        path.lineTo(cx - 2 + israel, faqElement.getY() + faqElement.getHeight() + israel + padding);


        canvas.drawPath(path, arrowPaint);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setTextSize(textSize);
        arrowPaint.setStrokeWidth(AndroidUtil.dpToPx(1));
        String[] splitted = faqElement.getText().split("\n");
        // startX is set once from the first line, centered on cx by its measured width, and moved
        // to 8dp from the left edge if that is negative. Example: cx 60 and width 200 give -40,
        // which is moved to 8dp. Later lines reuse it and so align left with the first.
        float startX = -1;
        for(int i=0; i<splitted.length; i++) {

            String line = splitted[i];
            float currTextSize = arrowPaint.measureText(line);
            if (startX == -1)
                startX = cx - (currTextSize / 2);
            if (startX < 0)
                startX = 0 + AndroidUtil.dpToPx(8);
            // Baselines start 16dp below the arc's end and step down one textSize per line.
            canvas.drawText(line, startX, bottom + AndroidUtil.dpToPx(16) + (i * textSize), arrowPaint);
        }
    }

    /**
     * Clearing the bitmap makes the next draw rebuild it for the new size; setFaqElements only
     * invalidates, so new elements reach the screen only once the bitmap is rebuilt after a
     * layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        bitmap = null;
    }

    public void setFaqElements(List<FaqElement> mFaqElements) {
        this.mFaqElements = mFaqElements;
        invalidate();
    }
}
