// Stand-in for the library me.littlecheesecake.croplayout (not served by any registry here),
// written from the callers in this tree: only the members they use.
package me.littlecheesecake.croplayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import me.littlecheesecake.croplayout.model.ScalableBox;

/**
 * Shows an EditableImage fitted to the view with its crop box over it. Dragging inside the box
 * moves it; dragging near a corner resizes it. The box is written back to the image in image
 * pixels.
 */
public class EditPhotoView extends View {

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int TOP_LEFT = 2;
    private static final int TOP_RIGHT = 3;
    private static final int BOTTOM_LEFT = 4;
    private static final int BOTTOM_RIGHT = 5;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mImageRect = new RectF();
    private final RectF mBoxRect = new RectF();
    private final float mTouchSlop;
    private EditableImage mImage;
    private int mMode = NONE;
    private float mLastX;
    private float mLastY;

    public EditPhotoView(Context context) {
        this(context, null);
    }

    public EditPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = 24 * density;
        mDimPaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * density);
    }

    public void initView(Context context, EditableImage image) {
        mImage = image;
        requestLayout();
        layoutImage();
        invalidate();
    }

    /**
     * Turns the image 90 degrees clockwise and resets the box to the whole image.
     */
    public void rotateImageView() {
        if (mImage == null) {
            return;
        }
        mImage.rotateOriginalImage();
        layoutImage();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /**
     * Fits the image into the view and places the box rectangle from the image's box.
     */
    private void layoutImage() {
        if (mImage == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Bitmap bitmap = mImage.getOriginalImage();
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        mImageRect.set(left, top, left + w, top + h);
        mImage.setViewSize(Math.round(w), Math.round(h));

        ScalableBox box = mImage.getBox();
        if (box == null || box.getX2() - box.getX1() <= 0 || box.getY2() - box.getY1() <= 0) {
            mBoxRect.set(mImageRect);
        } else {
            mBoxRect.set(left + box.getX1() * scale, top + box.getY1() * scale,
                    left + box.getX2() * scale, top + box.getY2() * scale);
            mBoxRect.intersect(mImageRect);
        }
    }

    private void storeBox() {
        if (mImage == null || mImageRect.width() == 0) {
            return;
        }
        float scale = mImageRect.width() / mImage.getOriginalImage().getWidth();
        mImage.setBox(new ScalableBox(
                Math.round((mBoxRect.left - mImageRect.left) / scale),
                Math.round((mBoxRect.top - mImageRect.top) / scale),
                Math.round((mBoxRect.right - mImageRect.left) / scale),
                Math.round((mBoxRect.bottom - mImageRect.top) / scale)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImage == null) {
            return;
        }
        Bitmap bitmap = mImage.getOriginalImage();
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), mImageRect, mBitmapPaint);
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mBoxRect.top, mDimPaint);
        canvas.drawRect(mImageRect.left, mBoxRect.bottom, mImageRect.right, mImageRect.bottom, mDimPaint);
        canvas.drawRect(mImageRect.left, mBoxRect.top, mBoxRect.left, mBoxRect.bottom, mDimPaint);
        canvas.drawRect(mBoxRect.right, mBoxRect.top, mImageRect.right, mBoxRect.bottom, mDimPaint);
        canvas.drawRect(mBoxRect, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mImage == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMode = hitTest(x, y);
                mLastX = x;
                mLastY = y;
                return mMode != NONE;
            case MotionEvent.ACTION_MOVE:
                drag(x - mLastX, y - mLastY);
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMode != NONE) {
                    storeBox();
                }
                mMode = NONE;
                return true;
            default:
                return true;
        }
    }

    private int hitTest(float x, float y) {
        boolean left = Math.abs(x - mBoxRect.left) < mTouchSlop;
        boolean right = Math.abs(x - mBoxRect.right) < mTouchSlop;
        boolean top = Math.abs(y - mBoxRect.top) < mTouchSlop;
        boolean bottom = Math.abs(y - mBoxRect.bottom) < mTouchSlop;
        if (top && left) {
            return TOP_LEFT;
        } else if (top && right) {
            return TOP_RIGHT;
        } else if (bottom && left) {
            return BOTTOM_LEFT;
        } else if (bottom && right) {
            return BOTTOM_RIGHT;
        } else if (mBoxRect.contains(x, y)) {
            return MOVE;
        }
        return NONE;
    }

    private void drag(float dx, float dy) {
        float min = mTouchSlop * 2;
        switch (mMode) {
            case MOVE:
                dx = Math.max(mImageRect.left - mBoxRect.left, Math.min(dx, mImageRect.right - mBoxRect.right));
                dy = Math.max(mImageRect.top - mBoxRect.top, Math.min(dy, mImageRect.bottom - mBoxRect.bottom));
                mBoxRect.offset(dx, dy);
                break;
            case TOP_LEFT:
                mBoxRect.left = Math.max(mImageRect.left, Math.min(mBoxRect.left + dx, mBoxRect.right - min));
                mBoxRect.top = Math.max(mImageRect.top, Math.min(mBoxRect.top + dy, mBoxRect.bottom - min));
                break;
            case TOP_RIGHT:
                mBoxRect.right = Math.min(mImageRect.right, Math.max(mBoxRect.right + dx, mBoxRect.left + min));
                mBoxRect.top = Math.max(mImageRect.top, Math.min(mBoxRect.top + dy, mBoxRect.bottom - min));
                break;
            case BOTTOM_LEFT:
                mBoxRect.left = Math.max(mImageRect.left, Math.min(mBoxRect.left + dx, mBoxRect.right - min));
                mBoxRect.bottom = Math.min(mImageRect.bottom, Math.max(mBoxRect.bottom + dy, mBoxRect.top + min));
                break;
            case BOTTOM_RIGHT:
                mBoxRect.right = Math.min(mImageRect.right, Math.max(mBoxRect.right + dx, mBoxRect.left + min));
                mBoxRect.bottom = Math.min(mImageRect.bottom, Math.max(mBoxRect.bottom + dy, mBoxRect.top + min));
                break;
            default:
                break;
        }
    }
}
