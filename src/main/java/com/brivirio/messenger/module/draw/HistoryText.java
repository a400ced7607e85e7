/*
 * Stores a text element's paint, string, origin, recorded view size and rotation, and renders the
 * text with a copy of that paint set to anti-aliased, filled and centre-aligned. Drawing and hit
 * testing both go through setupTextPaint, so they measure with the same settings. canMove then
 * turns the unrotated bounds into a box covering the rotated text. Scaling changes the stored
 * SerializablePaint's text size in place, so that paint is where the size lives. The same seven
 * fields are written to and read from a Parcel in one fixed order.
 */
package com.brivirio.messenger.module.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A line of text centred on its origin, in the paint's colour and text size, rotated around the
 * origin. Its text and colour may be changed after it was placed.
 */
public class HistoryText implements IDraw {

    /**
     * Versions the Java serialization form that IDraw's Serializable brings in; the paint field is
     * written through SerializablePaint's own writeObject.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Limits of the text size in pixels when scaled.
     */
    private static final float MIN_TEXT_SIZE = 8f;
    /**
     * Only scaleItem applies these bounds; multiplySinglePath multiplies the text size without
     * them.
     */
    private static final float MAX_TEXT_SIZE = 1000f;

    /**
     * Owned by this element and changed in place by the scaling methods; draw copies it into the
     * caller's scratch paint instead of drawing with it.
     */
    private SerializablePaint paint;
    private String text;
    private float originX, originY;
    private int originViewWidth, originViewHeight;
    private float rotationDegrees;

    HistoryText(@NonNull SerializablePaint paint, String text, float x, float y, int viewWidth, int viewHeight) {
        this.paint = paint;
        this.text = text;
        this.originX = x;
        this.originY = y;
        this.originViewWidth = viewWidth;
        this.originViewHeight = viewHeight;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other.
     */
    private HistoryText(Parcel in) {
        paint = (SerializablePaint) in.readSerializable();
        text = in.readString();
        originX = in.readFloat();
        originY = in.readFloat();
        originViewWidth = in.readInt();
        originViewHeight = in.readInt();
        rotationDegrees = in.readFloat();
    }

    /**
     * The paint holds the colour and the text size.
     */
    public SerializablePaint getPaint() {
        return paint;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Copies every property of the stored paint first, so whatever the scratch paint held before
     * cannot leak into the text.
     */
    private void setupTextPaint(Paint destPaint) {
        destPaint.set(paint);
        destPaint.setAntiAlias(true);
        destPaint.setStyle(Paint.Style.FILL);
        destPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Bounds of the unrotated text around the origin.
     */
    private Rect getTextBounds(Paint measurePaint) {
        Rect bounds = new Rect();
        // Null text is measured as an empty string.
        String value = text == null ? "" : text;
        measurePaint.getTextBounds(value, 0, value.length(), bounds);
        // Example: text measured 101 by 30 at origin (200, 150) gives half sizes 50 and 15, so the
        // box is (150, 135, 250, 165); integer division drops the odd pixel.
        int halfWidth = Math.max(bounds.width(), 1) / 2;
        int halfHeight = Math.max(bounds.height(), 1) / 2;
        bounds.set((int) originX - halfWidth, (int) originY - halfHeight,
                (int) originX + halfWidth, (int) originY + halfHeight);
        return bounds;
    }

    @Override
    public void draw(Canvas canvas, Paint tempPaint) {
        // Null or empty text draws nothing, and in canMove it can never be hit.
        if (text == null || text.isEmpty()) {
            return;
        }
        setupTextPaint(tempPaint);
        Rect bounds = new Rect();
        // Bounds come from the prepared paint, so their centre matches what is drawn. Example:
        // glyphs from top -30 to bottom 6 give exactCenterY -12, so the baseline lands at originY
        // + 12.
        tempPaint.getTextBounds(text, 0, text.length(), bounds);
        // save and restore keep the rotation to this element only; without restore, every later
        // element would also be drawn rotated.
        canvas.save();
        canvas.rotate(rotationDegrees, originX, originY);
        // Baseline placed so that the glyphs are centred vertically on the origin.
        canvas.drawText(text, originX, originY - bounds.exactCenterY(), tempPaint);
        canvas.restore();
    }

    @Override
    public void multiplySinglePath(float factorX, float factorY) {
        originX *= factorX;
        originY *= factorY;
        // The text size follows the mean of the two factors: factors 2 and 4 triple it, so 20
        // becomes 60.
        paint.setTextSize(paint.getTextSize() * (factorX + factorY) / 2);
    }

    @Override
    public boolean canMove(float x, float y) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // A fresh Paint set up the same way as in draw, because no scratch paint is passed in
        // here.
        Paint measurePaint = new Paint();
        setupTextPaint(measurePaint);
        Rect rect = getTextBounds(measurePaint);
        // The rotation is truncated to whole degrees (30.9 becomes 30). The hit area is the box
        // around the rotated text, so at angles other than right angles it also takes in corners
        // beyond the glyphs.
        RotateUtils.rotateRect((int) rotationDegrees, (int) originX, (int) originY, rect);
        return rect.contains((int) x, (int) y);
    }

    @Override
    public void scaleItem(float scaleFactor) {
        float size = paint.getTextSize() * scaleFactor;
        // A zero or negative factor gives a non-positive size; that size is ignored and the
        // current one is kept.
        if (size <= 0) {
            return;
        }
        // Example: 20 × 0.3 = 6 is raised to 8, and 600 × 2 = 1200 is lowered to 1000.
        paint.setTextSize(Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, size)));
    }

    @Override
    public void rotateItem(float rotationDegrees) {
        // Replaces the angle instead of adding to it, so callers pass the total rotation.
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

    /**
     * The view size is stored, parcelled and exposed, but neither drawing nor hit testing in this
     * class reads it.
     */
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
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The paint goes through Java serialization inside the Parcel.
        dest.writeSerializable(paint);
        dest.writeString(text);
        dest.writeFloat(originX);
        dest.writeFloat(originY);
        dest.writeInt(originViewWidth);
        dest.writeInt(originViewHeight);
        dest.writeFloat(rotationDegrees);
    }

    /**
     * Parcelable needs this static CREATOR field to rebuild instances; it hands the Parcel to the
     * private constructor.
     */
    public static final Parcelable.Creator<HistoryText> CREATOR = new Parcelable.Creator<HistoryText>() {
        @Override
        public HistoryText createFromParcel(Parcel source) {
            return new HistoryText(source);
        }

        @Override
        public HistoryText[] newArray(int size) {
            return new HistoryText[size];
        }
    };
}
