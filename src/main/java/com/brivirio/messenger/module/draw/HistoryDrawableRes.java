/*
 * Holds one sticker element as a resource id, a centre point, a rotation and a target pixel size,
 * and renders the drawable into a cached bitmap of that size. draw builds the bitmap on first use
 * or after any size change, applying the initialScale from the view only once. scaleItem and
 * multiplySinglePath only change the numbers and set scaleChanged, so the next draw renders again.
 * canMove hit-tests against the cached bitmap, so the sticker can be grabbed only after it has
 * been drawn. The parcel carries paint, position, rotation and size but not the bitmap, which is
 * rebuilt on the next draw.
 */
package com.brivirio.messenger.module.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.brivirio.messenger.BriviRioApplication;

/**
 * A drawable resource (a sticker), drawn centred on the origin and rotated around it. The
 * drawable is rendered to a bitmap on the first draw; a size change takes effect on the next
 * draw after {@link #setScaleChanged(boolean)} or a scale call.
 */
public class HistoryDrawableRes implements IDraw {

    private static final long serialVersionUID = 1L;

    /**
     * Per-side cap for scaleItem, as for image elements.
     */
    private static final int MAX_WIDTH = 1000;
    private static final int MAX_HEIGHT = 1000;
    /**
     * Size used for drawables without an intrinsic size.
     */
    private static final int DEFAULT_SIZE = 256;

    private SerializablePaint paint;
    private int drawableRes;
    private float originX, originY;
    /**
     * Size of the view when the element was placed.
     */
    private int originViewWidth, originViewHeight;
    /**
     * Absolute angle in degrees around the origin, replaced on each rotateItem call.
     */
    private float rotationDegrees;
    /**
     * Factor from the view's fitScale. It is applied on the first render and then reset to 0,
     * which means none.
     */
    private float initialScale;
    /**
     * Pixel size of the rendered bitmap; both stay 0 until the first render fills them from the
     * drawable.
     */
    private int scaledWidth, scaledHeight;
    private boolean scaleChanged;

    /**
     * Kept out of serialization and the parcel; null means the next draw must render.
     */
    private transient Bitmap mBitmap;

    HistoryDrawableRes(@NonNull SerializablePaint paint, float x, float y, int drawableRes,
                       int viewWidth, int viewHeight, float initialScale) {
        this.paint = paint;
        this.originX = x;
        this.originY = y;
        this.drawableRes = drawableRes;
        this.originViewWidth = viewWidth;
        this.originViewHeight = viewHeight;
        this.initialScale = initialScale;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private HistoryDrawableRes(Parcel in) {
        paint = (SerializablePaint) in.readSerializable();
        drawableRes = in.readInt();
        originX = in.readFloat();
        originY = in.readFloat();
        originViewWidth = in.readInt();
        originViewHeight = in.readInt();
        rotationDegrees = in.readFloat();
        scaledWidth = in.readInt();
        scaledHeight = in.readInt();
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public SerializablePaint getPaint() {
        return paint;
    }

    /**
     * With true the bitmap is rendered again at the current size on the next draw.
     */
    public void setScaleChanged(boolean scaleChanged) {
        this.scaleChanged = scaleChanged;
    }

    private Drawable loadDrawable() {
        // Loaded through the application instance because the element has no view or context of
        // its own.
        return AppCompatResources.getDrawable(BriviRioApplication.getInstance(), drawableRes);
    }

    private Bitmap render(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the whole bitmap, so the bitmap size alone sets the
        // sticker's size on screen.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas, Paint tempPaint) {
        if (mBitmap == null || scaleChanged) {
            Drawable drawable = loadDrawable();
            // If the drawable cannot be loaded, the sticker is skipped for this frame and its
            // bitmap stays unbuilt.
            if (drawable == null) {
                return;
            }
            // A size restored from a parcel or set by scaling is kept. Otherwise the intrinsic
            // size is used, or 256 for any side the drawable reports as not positive.
            if (scaledWidth <= 0 || scaledHeight <= 0) {
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                scaledWidth = width > 0 ? width : DEFAULT_SIZE;
                scaledHeight = height > 0 ? height : DEFAULT_SIZE;
            }
            // Applied once, on the first render.
            if (initialScale != 0f) {
                // For example, a 200 x 100 drawable with initialScale 2.16 becomes 432 x 216.
                // Resetting initialScale keeps later renders from multiplying by it again.
                scaledWidth = Math.max(1, (int) (scaledWidth * initialScale));
                scaledHeight = Math.max(1, (int) (scaledHeight * initialScale));
                initialScale = 0f;
            }
            mBitmap = render(drawable, scaledWidth, scaledHeight);
            scaleChanged = false;
        }

        // Only colour, alpha and bitmap filtering are set on the shared paint. Filtering smooths
        // the bitmap when the canvas is rotated.
        tempPaint.setColor(paint.getColor());
        tempPaint.setAlpha(paint.getAlpha());
        tempPaint.setFilterBitmap(true);

        canvas.save();
        // Rotating the canvas around the origin and drawing the bitmap with its centre there turns
        // the sticker about its own centre.
        canvas.rotate(rotationDegrees, originX, originY);
        canvas.drawBitmap(mBitmap, originX - mBitmap.getWidth() / 2f, originY - mBitmap.getHeight() / 2f, tempPaint);
        canvas.restore();
    }

    @Override
    public void multiplySinglePath(float factorX, float factorY) {
        // x and y values are multiplied separately, so unequal factors stretch the sticker. A
        // sticker not yet rendered keeps its sizes at 0 and takes its size on the first draw.
        originX *= factorX;
        originY *= factorY;
        if (scaledWidth > 0 && scaledHeight > 0) {
            scaledWidth = Math.max(1, (int) (scaledWidth * factorX));
            scaledHeight = Math.max(1, (int) (scaledHeight * factorY));
        }
        scaleChanged = true;
    }

    @Override
    public boolean canMove(float x, float y) {
        // Before the first draw there is no size to test against, so the sticker cannot be
        // grabbed.
        if (mBitmap == null) {
            return false;
        }
        int halfWidth = mBitmap.getWidth() / 2;
        int halfHeight = mBitmap.getHeight() / 2;
        // The box is the bitmap centred on the origin. It is passed through RotateUtils.rotateRect
        // with the rotation truncated to whole degrees before the point test, and all coordinates
        // are cast to int.
        Rect rect = new Rect((int) originX - halfWidth, (int) originY - halfHeight,
                (int) originX + halfWidth, (int) originY + halfHeight);
        RotateUtils.rotateRect((int) rotationDegrees, (int) originX, (int) originY, rect);
        return rect.contains((int) x, (int) y);
    }

    /**
     * Compounds with earlier calls; ignored before the first draw or when a side would become 0.
     */
    @Override
    public void scaleItem(float scaleFactor) {
        if (mBitmap == null) {
            return;
        }
        // For example, 432 x 216 times 1.5 gives 648 x 324. At 2.5 the width of 1080 is capped to
        // 1000 while the height becomes 540.
        int width = (int) (scaledWidth * scaleFactor);
        int height = (int) (scaledHeight * scaleFactor);
        if (width <= 0 || height <= 0) {
            return;
        }
        scaledWidth = Math.min(width, MAX_WIDTH);
        scaledHeight = Math.min(height, MAX_HEIGHT);
        scaleChanged = true;
    }

    @Override
    public void rotateItem(float rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    @Override
    public float getOriginX() {
        return originX;
    }

    @Override
    public void setOriginX(float originX) {
        this.originX = originX;
    }

    @Override
    public float getOriginY() {
        return originY;
    }

    @Override
    public void setOriginY(float originY) {
        this.originY = originY;
    }

    @Override
    public int getOriginViewWidth() {
        return originViewWidth;
    }

    @Override
    public void setOriginViewWidth(int originViewWidth) {
        this.originViewWidth = originViewWidth;
    }

    @Override
    public int getOriginViewHeight() {
        return originViewHeight;
    }

    @Override
    public void setOriginViewHeight(int originViewHeight) {
        this.originViewHeight = originViewHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the parcel constructor.
        dest.writeSerializable(paint);
        dest.writeInt(drawableRes);
        dest.writeFloat(originX);
        dest.writeFloat(originY);
        dest.writeInt(originViewWidth);
        dest.writeInt(originViewHeight);
        dest.writeFloat(rotationDegrees);
        dest.writeInt(scaledWidth);
        dest.writeInt(scaledHeight);
    }

    public static final Parcelable.Creator<HistoryDrawableRes> CREATOR = new Parcelable.Creator<HistoryDrawableRes>() {
        @Override
        public HistoryDrawableRes createFromParcel(Parcel source) {
            return new HistoryDrawableRes(source);
        }

        @Override
        public HistoryDrawableRes[] newArray(int size) {
            return new HistoryDrawableRes[size];
        }
    };
}
