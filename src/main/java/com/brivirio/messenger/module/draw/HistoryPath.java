/*
 * Stores a stroke as a growable flat array of x, y pairs, appended by addPoint while the finger
 * moves. The points are turned into an android Path that is cached until they change. Every method
 * that changes the points sets path to null, so the next draw rebuilds it. The origin getters and
 * setters treat the first point as the stroke's position and shift all points together. The parcel
 * carries the paint, the points in use and the view size.
 */
package com.brivirio.messenger.module.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A free-hand stroke: the touched points in order, drawn as a smooth line with the stroke's
 * paint. A single point is drawn as a dot. Strokes cannot be moved, scaled or rotated.
 */
public class HistoryPath implements IDraw {

    private static final long serialVersionUID = 1L;

    private SerializablePaint paint;
    /**
     * x0, y0, x1, y1, ...; pointCount pairs are used.
     */
    private float[] points;
    /**
     * Number of x, y pairs in use. The array may have spare room beyond 2 * pointCount.
     */
    private int pointCount;
    private int originViewWidth, originViewHeight;

    /**
     * Cache of buildPath, rebuilt from points when needed; null means stale.
     */
    private transient Path path;

    HistoryPath(@NonNull SerializablePaint paint, int viewWidth, int viewHeight) {
        this.paint = paint;
        // Room for 16 points before the first growth.
        this.points = new float[32];
        this.originViewWidth = viewWidth;
        this.originViewHeight = viewHeight;
    }

    private HistoryPath(Parcel in) {
        paint = (SerializablePaint) in.readSerializable();
        pointCount = in.readInt();
        // At least 2 floats, so the doubling in addPoint has a non-zero length to grow from even
        // when no points were stored.
        points = new float[Math.max(2, pointCount * 2)];
        for (int i = 0; i < pointCount * 2; i++) {
            points[i] = in.readFloat();
        }
        originViewWidth = in.readInt();
        originViewHeight = in.readInt();
    }

    void addPoint(float x, float y) {
        // Doubling keeps appends cheap on average: the first 32 floats become 64 when the 17th
        // point arrives.
        if (pointCount * 2 + 2 > points.length) {
            float[] grown = new float[points.length * 2];
            System.arraycopy(points, 0, grown, 0, pointCount * 2);
            points = grown;
        }
        points[pointCount * 2] = x;
        points[pointCount * 2 + 1] = y;
        pointCount++;
        // Any new point invalidates the cached Path.
        path = null;
    }

    public int getPointCount() {
        return pointCount;
    }

    public SerializablePaint getPaint() {
        return paint;
    }

    private Path buildPath() {
        Path result = new Path();
        if (pointCount == 0) {
            return result;
        }
        result.moveTo(points[0], points[1]);
        // Quadratic segments through the midpoints of consecutive points give a smooth line.
        for (int i = 1; i < pointCount; i++) {
            float prevX = points[(i - 1) * 2];
            float prevY = points[(i - 1) * 2 + 1];
            float x = points[i * 2];
            float y = points[i * 2 + 1];
            // For points (0,0), (10,0) and (10,10) this gives moveTo 0,0, then quadTo with control
            // 0,0 ending at 5,0, then quadTo with control 10,0 ending at 10,5. A final line to
            // 10,10 makes the stroke end on its last point.
            result.quadTo(prevX, prevY, (prevX + x) / 2, (prevY + y) / 2);
        }
        result.lineTo(points[(pointCount - 1) * 2], points[(pointCount - 1) * 2 + 1]);
        return result;
    }

    @Override
    public void draw(Canvas canvas, Paint tempPaint) {
        if (pointCount == 0) {
            return;
        }
        // Copies all of the stroke's paint into the shared paint, then forces the anti-aliasing,
        // caps and joins the drawing relies on, whatever the stored paint holds.
        tempPaint.set(paint);
        tempPaint.setAntiAlias(true);
        tempPaint.setStrokeCap(Paint.Cap.ROUND);
        tempPaint.setStrokeJoin(Paint.Join.ROUND);
        if (pointCount == 1) {
            tempPaint.setStyle(Paint.Style.FILL);
            // A single touch has no segment to stroke, so it becomes a filled circle whose
            // diameter equals the stroke width.
            canvas.drawCircle(points[0], points[1], paint.getStrokeWidth() / 2, tempPaint);
            return;
        }
        tempPaint.setStyle(Paint.Style.STROKE);
        if (path == null) {
            path = buildPath();
        }
        canvas.drawPath(path, tempPaint);
    }

    @Override
    public void multiplySinglePath(float factorX, float factorY) {
        for (int i = 0; i < pointCount; i++) {
            points[i * 2] *= factorX;
            points[i * 2 + 1] *= factorY;
        }
        // The width follows the mean of the two factors: factors of 2 and 1 give 1.5 times the
        // width.
        paint.setStrokeWidth(paint.getStrokeWidth() * (factorX + factorY) / 2);
        path = null;
    }

    @Override
    public boolean canMove(float x, float y) {
        // Strokes are never grabbed, so FreeDrawView never moves, scales or rotates them by touch.
        return false;
    }

    @Override
    public void scaleItem(float scaleFactor) {
    }

    @Override
    public void rotateItem(float rotationDegrees) {
    }

    /**
     * The first point of the stroke.
     */
    @Override
    public float getOriginX() {
        return pointCount > 0 ? points[0] : 0;
    }

    /**
     * Moves the whole stroke so that its first point is at originX.
     */
    @Override
    public void setOriginX(float originX) {
        // With no points, dx is measured from 0, but there is nothing to move.
        float dx = originX - getOriginX();
        for (int i = 0; i < pointCount; i++) {
            points[i * 2] += dx;
        }
        path = null;
    }

    @Override
    public float getOriginY() {
        return pointCount > 0 ? points[1] : 0;
    }

    @Override
    public void setOriginY(float originY) {
        float dy = originY - getOriginY();
        for (int i = 0; i < pointCount; i++) {
            points[i * 2 + 1] += dy;
        }
        path = null;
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
        dest.writeSerializable(paint);
        dest.writeInt(pointCount);
        for (int i = 0; i < pointCount * 2; i++) {
            dest.writeFloat(points[i]);
        }
        dest.writeInt(originViewWidth);
        dest.writeInt(originViewHeight);
    }

    public static final Parcelable.Creator<HistoryPath> CREATOR = new Parcelable.Creator<HistoryPath>() {
        @Override
        public HistoryPath createFromParcel(Parcel source) {
            return new HistoryPath(source);
        }

        @Override
        public HistoryPath[] newArray(int size) {
            return new HistoryPath[size];
        }
    };
}
