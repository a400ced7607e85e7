/*
 * Shows a bitmap, loaded from a file path, as one movable, scalable and rotatable item on a
 * canvas, and is parcelable so it can be saved and restored. The file is decoded lazily on the
 * first draw. scaledWidth and scaledHeight hold the target size, and every change to them sets
 * scaleChanged so the next draw rebuilds mBitmap from the untouched mOriginalBitmap. The item is
 * drawn centred on originX/originY and rotated around that point, and canMove hit-tests the same
 * rotated rectangle. The parcel carries position, path, view size, rotation and target size, but
 * not the bitmaps or initialScale.
 */
package com.brivirio.messenger.module.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivirio.messenger.LoggerProvider;

import org.slf4j.Logger;

public class HistoryDrawableFilePath implements IDraw {
    /**
     * Pixel cap applied by scaleItem to each side separately; the initial scaling in draw and
     * multiplySinglePath do not apply it.
     */
    private static final int MAX_WIDTH = 1000;
    private static final int MAX_HEIGHT = 1000;


    private final Logger logger = LoggerProvider.getLogger(getClass());

    private SerializablePaint paint;
    private float originX, originY;
    private String filePath;
    private int originViewWidth, originViewHeight;
    private float rotationDegress;
    /**
     * Factor applied once to the decoded size on the first draw, then reset to 0 so it is not
     * applied again; 0 means no initial scaling.
     */
    private float initialScale;

    /**
     * Target pixel size of the drawn bitmap; 0 until the first draw unless restored from a parcel.
     */
    private int scaledWidth, scaledHeight;

    private Bitmap mOriginalBitmap, mBitmap;
    private boolean scaleChanged;

    private HistoryDrawableFilePath(Parcel in) {
        // read in the same order as writeToParcel
        paint = (SerializablePaint) in.readSerializable();
        originX = in.readFloat();
        originY = in.readFloat();
        filePath = in.readString();
        originViewWidth = in.readInt();
        originViewHeight = in.readInt();
        rotationDegress = in.readFloat();

        // A restored size above 0 makes the first draw rescale to it instead of using the file's
        // own size.
        scaledWidth = in.readInt();
        scaledHeight = in.readInt();
    }

    HistoryDrawableFilePath(@NonNull SerializablePaint paint, float x, float y, String filePath, int viewWidth, int viewHeight, float initialScale) {
        this.paint = paint;
        this.originX = x;
        this.originY = y;
        this.filePath = filePath;

        originViewWidth = viewWidth;
        originViewHeight = viewHeight;
        this.initialScale = initialScale;
    }

    public SerializablePaint getPaint() {
        return paint;
    }

    public void setPaint(SerializablePaint paint) {
        this.paint = paint;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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

    public void setScaleChanged(boolean scaleChanged) {
        this.scaleChanged = scaleChanged;
    }

    @Override
    public void setOriginY(float originY) {
        this.originY = originY;
    }

    @Override
    public void setOriginViewWidth(int originViewWidth) {
        this.originViewWidth = originViewWidth;
    }

    @Override
    public void setOriginViewHeight(int originViewHeight) {
        this.originViewHeight = originViewHeight;
    }

    @Override
    public int getOriginViewWidth() {
        return originViewWidth;
    }

    @Override
    public int getOriginViewHeight() {
        return originViewHeight;
    }

    @Override
    public void scaleItem(float scaleFactor) {
        // Before the first draw there is no bitmap and no target size yet, so the scale request is
        // dropped.
        if (mBitmap == null)
            return;
        // Scales the current target size, not the original one: 400x300 with factor 1.5 becomes
        // 600x450, while factor 3 gives 1200x900, clamped to 1000x900, so the aspect ratio can
        // change at the cap.
        int width = (int) (scaledWidth * scaleFactor);
        int height = (int) (scaledHeight * scaleFactor);
        // If a side would truncate to 0 or less, the whole call is dropped and the size stays as
        // it was.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width > MAX_WIDTH) {
            scaledWidth = MAX_WIDTH;
        } else {
            scaledWidth = width;
        }
        if (height > MAX_HEIGHT) {
            scaledHeight = MAX_HEIGHT;
        } else {
            scaledHeight = height;
        }
        logger.debug("scale result w/h {}/{}", scaledWidth, scaledHeight);
        scaleChanged = true;
    }

    @Override
    public void rotateItem(float rotationDegress) {
        // Stores an absolute angle that replaces the previous one rather than adding to it.
        this.rotationDegress = rotationDegress;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public boolean canMove(float x, float y) {
        if (mBitmap == null) {
            return false;
        }
        // Uses the size of the bitmap currently drawn and centres the rectangle on the origin as
        // draw does, then rotates it by the same angle, so hits match what is on screen.
        int width, height;
        width = mBitmap.getWidth();
        height = mBitmap.getHeight();
        Rect rect = new Rect();
        int originX, originY;
        originX = (int) getOriginX();
        originY = (int) getOriginY();
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        rect.set(originX - halfWidth, originY - halfHeight, originX + halfWidth, originY + halfHeight);
        RotateUtils.rotateRect((int) rotationDegress, originX, originY, rect);
        return rect.contains((int) x, (int) y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(paint);
        dest.writeFloat(originX);
        dest.writeFloat(originY);
        dest.writeString(filePath);
        dest.writeInt(originViewWidth);
        dest.writeInt(originViewHeight);
        dest.writeFloat(rotationDegress);

        dest.writeInt(scaledWidth);
        dest.writeInt(scaledHeight);
    }

    @Override
    public void draw(Canvas canvas, Paint tempPaint) {
        if (mBitmap == null) {
            // mOriginalBitmap keeps a mutable copy at file size, so every rescale starts from full
            // detail rather than from an already shrunk bitmap.
            mBitmap = BitmapFactory.decodeFile(filePath);
            mOriginalBitmap = mBitmap.copy(mBitmap.getConfig(), true);
            // With no target size, the item takes the file's own size; a positive size, such as
            // one restored from a parcel, is kept and forces a rescale to it.
            if (scaledWidth <= 0 || scaledHeight <= 0) {
                scaledWidth = mBitmap.getWidth();
                scaledHeight = mBitmap.getHeight();
            } else {
                scaleChanged = true;
            }
            if (initialScale != 0f) {
                // An 800x600 file with initialScale 0.5 becomes 400x300; the compound assignment
                // truncates the float result back to int.
                scaledWidth *= initialScale;
                scaledHeight *= initialScale;
                initialScale = 0f;
                scaleChanged = true;
            }
        }

        if (scaleChanged) {
            mBitmap = Bitmap.createScaledBitmap(mOriginalBitmap, scaledWidth, scaledHeight, false);
            scaleChanged = false;
        }

        // Only colour, alpha and bitmap filtering are set on the caller's tempPaint; any other
        // settings it carries are left as they are.
        setupFillPaint(getPaint(), tempPaint);

        // save and restore keep the rotation to this item, so later drawing on the same canvas is
        // not rotated.
        canvas.save();
        canvas.rotate(rotationDegress, getOriginX(), getOriginY());
        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();
        canvas.drawBitmap(mBitmap, getOriginX() - w / 2, getOriginY() - h / 2, tempPaint);
        canvas.restore();
    }

    @Override
    public void multiplySinglePath(float factorX, float factorY) {
        float originalX = getOriginX();
        float originalY = getOriginY();
        setOriginX(originalX * factorX);
        setOriginY(originalY * factorY);

        scaledWidth = (int) (scaledWidth * factorX);
        scaledHeight = (int) (scaledHeight * factorY);

        logger.debug("multiplySinglePath, factor {}/{}, before {}/{}, after {}/{}"
                , factorX, factorY, originalX, originalY, getOriginX(), getOriginY());

        scaleChanged = true;
    }

    private void setupFillPaint(Paint originalPaint, Paint destPaint) {
        destPaint.setColor(originalPaint.getColor());
        destPaint.setAlpha(originalPaint.getAlpha());
        destPaint.setFilterBitmap(true);
    }

    /**
     * Restores through the private parcel constructor; because initialScale is not parcelled, a
     * restored item is drawn at its parcelled size.
     */
    public static final Parcelable.Creator<HistoryDrawableFilePath> CREATOR = new Parcelable.Creator<HistoryDrawableFilePath>() {
        @Override
        public HistoryDrawableFilePath createFromParcel(Parcel source) {
            return new HistoryDrawableFilePath(source);
        }

        @Override
        public HistoryDrawableFilePath[] newArray(int size) {
            return new HistoryDrawableFilePath[size];
        }
    };
}
