/*
 * Sets out what every drawn element must do: draw with a scratch paint the caller supplies, answer
 * hit tests, accept scaling and an absolute rotation, and expose its origin and recorded view size
 * for reading and moving. Because it extends both Parcelable and Serializable, every
 * implementation has to support both forms.
 */
package com.brivirio.messenger.module.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One element drawn over an image by {@link FreeDrawView}: a free-hand stroke, a text, a sticker
 * or an image. Coordinates are in the pixels of the view it was drawn on, whose size is kept so
 * the element can later be scaled to the full image (see {@link #multiplySinglePath}).
 */
public interface IDraw extends Parcelable, Serializable {

    /**
     * Draws the element. tempPaint is a scratch paint the element may set up and use.
     */
    void draw(Canvas canvas, Paint tempPaint);

    /**
     * Scales the element's coordinates and size by the given factors, e.g. from view pixels to
     * image pixels.
     */
    void multiplySinglePath(float factorX, float factorY);

    /**
     * Whether the element lies under the point, so a touch there may move it.
     */
    boolean canMove(float x, float y);

    /**
     * Multiplies the element's current size by the factor.
     */
    void scaleItem(float scaleFactor);

    /**
     * Sets the element's rotation around its origin, in degrees.
     */
    void rotateItem(float rotationDegrees);

    /**
     * The origin is the point where the element is placed and, in HistoryText, the point it
     * rotates around; the setters move the element without changing its size.
     */
    float getOriginX();

    void setOriginX(float originX);

    float getOriginY();

    void setOriginY(float originY);

    int getOriginViewWidth();

    void setOriginViewWidth(int originViewWidth);

    int getOriginViewHeight();

    void setOriginViewHeight(int originViewHeight);
}
