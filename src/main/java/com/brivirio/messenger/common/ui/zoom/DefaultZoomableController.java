/*
 * Turns touch gestures into a 3x3 image transform and keeps it within scale and position limits.
 * Touch events go to the TransformGestureDetector, which reports gesture begin, update and end
 * back to this class. Each update rebuilds the active transform from the one saved at gesture
 * begin plus the detector's scale and translation, then passes it through limit. Every change maps
 * the image bounds into view coordinates and notifies the listener. The image and view bounds must
 * both be set before the limits and point mappings give useful results.
 */
package com.brivirio.messenger.common.ui.zoom;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Zoom and pan by one or two fingers, kept within limits: the scale stays between the minimum and
 * maximum scale factors, and the image may not be moved so that empty space shows beside it (a
 * smaller image is kept centred).
 */
public class DefaultZoomableController implements ZoomableController, TransformGestureDetector.Listener {

    /**
     * Bit flags for limit and calculateZoomToPointTransform, combined with OR; LIMIT_ALL is 7.
     */
    public static final int LIMIT_NONE = 0;
    public static final int LIMIT_TRANSLATION_X = 1;
    public static final int LIMIT_TRANSLATION_Y = 2;
    public static final int LIMIT_SCALE = 4;
    public static final int LIMIT_ALL = LIMIT_TRANSLATION_X | LIMIT_TRANSLATION_Y | LIMIT_SCALE;

    /**
     * Tolerance for float comparisons: differences of up to 0.001 in scale or pixels count as
     * none.
     */
    private static final float EPS = 1e-3f;

    private final TransformGestureDetector mGestureDetector;
    private Listener mListener;

    private boolean mEnabled = true;
    /**
     * Used only by limit, so a changed range takes effect at the next gesture update or zoom, not
     * at once.
     */
    private float mMinScaleFactor = 1.0f;
    private float mMaxScaleFactor = 2.0f;

    private final RectF mViewBounds = new RectF();
    private final RectF mImageBounds = new RectF();
    private final RectF mTransformedImageBounds = new RectF();

    /**
     * Transform at the start of the current gesture, and the transform now.
     */
    private final Matrix mPreviousTransform = new Matrix();
    /**
     * The live transform; getTransform hands out this object itself, not a copy.
     */
    private final Matrix mActiveTransform = new Matrix();
    private final float[] mTempValues = new float[9];
    private final RectF mTempRect = new RectF();
    /**
     * Reported through wasTransformCorrected; set at gesture begin and after each gesture update.
     */
    private boolean mWasTransformCorrected;

    public DefaultZoomableController(TransformGestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
        mGestureDetector.setListener(this);
    }

    public static DefaultZoomableController newInstance() {
        return new DefaultZoomableController(new TransformGestureDetector());
    }

    /**
     * Back to the unzoomed image, without animation.
     */
    public void reset() {
        mGestureDetector.reset();
        mPreviousTransform.reset();
        mActiveTransform.reset();
        onTransformChanged();
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (!enabled) {
            // Resetting the detector drops any gesture in progress, so after re-enabling the next
            // touch starts a new one.
            mGestureDetector.reset();
        }
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    public void setMinScaleFactor(float minScaleFactor) {
        mMinScaleFactor = minScaleFactor;
    }

    public float getMinScaleFactor() {
        return mMinScaleFactor;
    }

    public void setMaxScaleFactor(float maxScaleFactor) {
        mMaxScaleFactor = maxScaleFactor;
    }

    public float getMaxScaleFactor() {
        return mMaxScaleFactor;
    }

    @Override
    public float getScaleFactor() {
        return getMatrixScaleFactor(mActiveTransform);
    }

    @Override
    public void setImageBounds(RectF imageBounds) {
        // Equal bounds skip the update, so repeated layout passes do not notify the listener
        // again.
        if (!imageBounds.equals(mImageBounds)) {
            mImageBounds.set(imageBounds);
            onTransformChanged();
        }
    }

    /**
     * The image's bounds as currently shown, in view coordinates (the transform applied).
     */
    public RectF getImageBounds() {
        return mTransformedImageBounds;
    }

    @Override
    public void setViewBounds(RectF viewBounds) {
        // Unlike setImageBounds, this neither recomputes the mapped bounds nor notifies; the new
        // bounds are used at the next limit call.
        mViewBounds.set(viewBounds);
    }

    public RectF getViewBounds() {
        return mViewBounds;
    }

    @Override
    public boolean isIdentity() {
        mActiveTransform.getValues(mTempValues);
        // Subtracting 1 from the three diagonal entries turns the identity into all zeros, so one
        // loop can test every entry against EPS.
        mTempValues[Matrix.MSCALE_X] -= 1;
        mTempValues[Matrix.MSCALE_Y] -= 1;
        mTempValues[Matrix.MPERSP_2] -= 1;
        for (float value : mTempValues) {
            if (Math.abs(value) > EPS) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean wasTransformCorrected() {
        return mWasTransformCorrected;
    }

    @Override
    public Matrix getTransform() {
        return mActiveTransform;
    }

    /**
     * Replaces the transform, as it is, without limits.
     */
    public void setTransform(Matrix newTransform) {
        mActiveTransform.set(newTransform);
        onTransformChanged();
    }

    /**
     * Maps a point relative to the image (0..1 on each axis) to view coordinates, transform
     * applied.
     */
    public PointF mapImageToView(PointF imagePoint) {
        // Example: image bounds 0 to 200 wide and x 0.5 give 100 before the transform; with a
        // scale of 2 about the origin this maps to 200.
        float[] points = {
                mImageBounds.left + imagePoint.x * mImageBounds.width(),
                mImageBounds.top + imagePoint.y * mImageBounds.height()};
        mActiveTransform.mapPoints(points);
        return new PointF(points[0], points[1]);
    }

    /**
     * Maps a view point to a point relative to the image (0..1 on each axis).
     */
    public PointF mapViewToImage(PointF viewPoint) {
        float[] points = {viewPoint.x, viewPoint.y};
        Matrix inverse = new Matrix();
        // Inverting the active transform undoes the zoom and pan, giving a point in image space.
        mActiveTransform.invert(inverse);
        inverse.mapPoints(points);
        float width = mImageBounds.width();
        float height = mImageBounds.height();
        // A zero-size image maps every point to 0 rather than dividing by zero.
        return new PointF(
                width > 0 ? (points[0] - mImageBounds.left) / width : 0,
                height > 0 ? (points[1] - mImageBounds.top) / height : 0);
    }

    /**
     * Zooms to the scale so that the image point (relative, 0..1) lands on the view point, within
     * all limits, at once.
     */
    public void zoomToPoint(float scale, PointF imagePoint, PointF viewPoint) {
        // Writes straight into the active transform; the saved gesture base picks it up at the
        // next gesture begin.
        calculateZoomToPointTransform(mActiveTransform, scale, imagePoint, viewPoint, LIMIT_ALL);
        onTransformChanged();
    }

    /**
     * Works out the transform of {@link #zoomToPoint}, applying only the limits in limitFlags.
     *
     * @return whether a limit changed the result
     */
    protected boolean calculateZoomToPointTransform(Matrix outTransform, float scale, PointF imagePoint,
                                                    PointF viewPoint, int limitFlags) {
        float imageX = mImageBounds.left + imagePoint.x * mImageBounds.width();
        float imageY = mImageBounds.top + imagePoint.y * mImageBounds.height();
        // Example: image 0 to 100 and x 0.5 give imageX 50; scaling by 2 about 50 leaves that
        // point at 50, and the translation by viewPoint.x - 50 then puts it at viewPoint.x, say
        // 80.
        outTransform.setScale(scale, scale, imageX, imageY);
        outTransform.postTranslate(viewPoint.x - imageX, viewPoint.y - imageY);
        // Limits act around the view point, so a clamped scale still keeps the chosen image point
        // close to it.
        return limit(outTransform, limitFlags, viewPoint.x, viewPoint.y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mEnabled) {
            // While disabled, events are not consumed, so they stay available to other handlers.
            return mGestureDetector.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void onGestureBegin(TransformGestureDetector detector) {
        // Saved as the base that every update of this gesture builds on; the corrected flag starts
        // true when the image fits inside the view on both axes and cannot scroll.
        mPreviousTransform.set(mActiveTransform);
        // Within limits the gesture moves the image; nothing is corrected yet.
        mWasTransformCorrected = !canScrollInAnyDirection();
    }

    @Override
    public void onGestureUpdate(TransformGestureDetector detector) {
        // Rebuilt from the saved base on every event, so the detector's scale and translation are
        // used as totals since the gesture began.
        mActiveTransform.set(mPreviousTransform);
        float scale = detector.getScale();
        float pivotX = detector.getPivotX();
        float pivotY = detector.getPivotY();
        // Scales about the pivot first, then translates: scale 2 about pivot 100 moves image x 150
        // to 200, and a translation of 10 then puts it at 210.
        mActiveTransform.postScale(scale, scale, pivotX, pivotY);
        mActiveTransform.postTranslate(detector.getTranslationX(), detector.getTranslationY());
        // The pivot is shifted by the translation, so a clamped scale is corrected about where the
        // fingers are now.
        mWasTransformCorrected = limit(mActiveTransform, LIMIT_ALL,
                pivotX + detector.getTranslationX(), pivotY + detector.getTranslationY());
        onTransformChanged();
    }

    @Override
    public void onGestureEnd(TransformGestureDetector detector) {
        // Stores the final, limited transform as the base for the next gesture.
        mPreviousTransform.set(mActiveTransform);
    }

    protected TransformGestureDetector getGestureDetector() {
        return mGestureDetector;
    }

    protected void onTransformChanged() {
        // Keeps getImageBounds current after every change, including reset and new image bounds.
        mActiveTransform.mapRect(mTransformedImageBounds, mImageBounds);
        if (mListener != null) {
            mListener.onTransformChanged(mActiveTransform);
        }
    }

    private boolean canScrollInAnyDirection() {
        mActiveTransform.mapRect(mTempRect, mImageBounds);
        // Only a size larger than the view by more than EPS counts as scrollable.
        return mTempRect.width() > mViewBounds.width() + EPS || mTempRect.height() > mViewBounds.height() + EPS;
    }

    /**
     * Keeps the transform within the limits named by limitFlags. The scale is clamped around the
     * pivot; translation keeps the image edges at or beyond the view edges, or centres the image
     * on an axis where it is smaller than the view.
     *
     * @return whether the transform was changed
     */
    protected boolean limit(Matrix transform, int limitFlags, float pivotX, float pivotY) {
        boolean changed = false;
        if ((limitFlags & LIMIT_SCALE) != 0) {
            float currentScale = getMatrixScaleFactor(transform);
            // Clamps to the range: minimum 1, maximum 2 and a current scale of 2.5 give a target
            // of 2.
            float targetScale = Math.max(mMinScaleFactor, Math.min(mMaxScaleFactor, currentScale));
            if (currentScale > 0 && Math.abs(targetScale - currentScale) > EPS) {
                // A correction of 2 / 2.5 = 0.8 about the pivot brings the scale to the target; a
                // scale of 0 or less is left unchanged, which avoids dividing by zero.
                float correction = targetScale / currentScale;
                transform.postScale(correction, correction, pivotX, pivotY);
                changed = true;
            }
        }
        if ((limitFlags & (LIMIT_TRANSLATION_X | LIMIT_TRANSLATION_Y)) != 0) {
            RectF bounds = mTempRect;
            // Measured after the scale correction, so the translation limits act on the corrected
            // size.
            transform.mapRect(bounds, mImageBounds);
            float dx = (limitFlags & LIMIT_TRANSLATION_X) != 0
                    ? limitOffset(bounds.left, bounds.right, mViewBounds.left, mViewBounds.right) : 0;
            float dy = (limitFlags & LIMIT_TRANSLATION_Y) != 0
                    ? limitOffset(bounds.top, bounds.bottom, mViewBounds.top, mViewBounds.bottom) : 0;
            if (Math.abs(dx) > EPS || Math.abs(dy) > EPS) {
                transform.postTranslate(dx, dy);
                changed = true;
            }
        }
        return changed;
    }

    private static float limitOffset(float imageStart, float imageEnd, float limitStart, float limitEnd) {
        float imageSize = imageEnd - imageStart;
        float limitSize = limitEnd - limitStart;
        // Example: an image from 0 to 300 in a view from 0 to 500 gets 250 - 150 = 100 and moves
        // to span 100 to 400.
        if (imageSize < limitSize) {
            // Centre the smaller image.
            return (limitStart + limitEnd) / 2 - (imageStart + imageEnd) / 2;
        }
        // A larger image with a gap at its start moves back: left 20 in a view starting at 0
        // shifts by -20.
        if (imageStart > limitStart) {
            return limitStart - imageStart;
        }
        // The same rule at the end; only one of the two can apply, because the image is at least
        // as large as the view.
        if (imageEnd < limitEnd) {
            return limitEnd - imageEnd;
        }
        return 0;
    }

    protected float getMatrixScaleFactor(Matrix transform) {
        transform.getValues(mTempValues);
        // Only the X scale entry is read, and it stands for the scale of both axes, which matches
        // the uniform scales this class builds.
        return mTempValues[Matrix.MSCALE_X];
    }
}
