package com.brivirio.messenger.common.ui.zoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Turns touch gestures into a transform (zoom and pan) of an image inside a view. The view
 * supplies its own bounds and the image bounds, feeds the touch events in and draws with
 * {@link #getTransform()}.
 */
public interface ZoomableController {

    /**
     * Told whenever the transform changes.
     */
    interface Listener {
        void onTransformChanged(Matrix transform);
    }

    /**
     * A disabled controller ignores touches and keeps its transform.
     */
    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setListener(Listener listener);

    /**
     * Current zoom, 1 for the unzoomed image.
     */
    float getScaleFactor();

    /**
     * Whether the transform is the identity (image shown as laid out).
     */
    boolean isIdentity();

    /**
     * Whether the last change of the transform had to be corrected to keep the image within its
     * limits, for example a pan that reached the image edge. A parent may then take over the
     * gesture.
     */
    boolean wasTransformCorrected();

    Matrix getTransform();

    /**
     * Bounds of the image in view coordinates, before the transform.
     */
    void setImageBounds(RectF imageBounds);

    /**
     * Bounds of the view.
     */
    void setViewBounds(RectF viewBounds);

    /**
     * @return whether the event was used
     */
    boolean onTouchEvent(MotionEvent event);
}
