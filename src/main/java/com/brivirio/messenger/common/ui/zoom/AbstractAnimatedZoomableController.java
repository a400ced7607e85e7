/*
 * Adds animated transform changes to DefaultZoomableController. zoomToPoint computes a target
 * matrix into mNewTransform and passes it to setTransform with a duration. A duration of 0 or less
 * stops any animation and applies the matrix at once; a positive one goes to the subclass's
 * setTransformAnimated. The subclass blends the start and stop value arrays through
 * calculateInterpolation and applies each step with the base setTransform, which applies no
 * limits. A new gesture stops the animation, and gesture updates are ignored while the animating
 * flag is set.
 */
package com.brivirio.messenger.common.ui.zoom;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Zoomable controller that can move to a new transform with an animation. How the animation runs
 * is left to subclasses; a gesture stops a running animation.
 */
public abstract class AbstractAnimatedZoomableController extends DefaultZoomableController {

    /**
     * Set and cleared by subclasses through setAnimating; it blocks gesture updates and makes
     * isIdentity false.
     */
    private boolean mIsAnimating;
    private final float[] mStartValues = new float[9];
    private final float[] mStopValues = new float[9];
    private final float[] mCurrentValues = new float[9];
    private final Matrix mNewTransform = new Matrix();
    private final Matrix mWorkingTransform = new Matrix();

    public AbstractAnimatedZoomableController(TransformGestureDetector gestureDetector) {
        super(gestureDetector);
    }

    @Override
    public void reset() {
        // Stopped first so that no animation frame can write a transform after the reset.
        stopAnimation();
        mWorkingTransform.reset();
        mNewTransform.reset();
        super.reset();
    }

    @Override
    public boolean isIdentity() {
        // While animating, the view is never reported as unzoomed, even when a frame passes
        // through identity.
        return !isAnimating() && super.isIdentity();
    }

    /**
     * Zooms so that the image point (relative, 0..1) lands on the view point, within the limits
     * named by limitFlags (DefaultZoomableController.LIMIT_*), animated over durationMs. A
     * duration of 0 or less applies it at once.
     *
     * @param onAnimationComplete run when the animation ends, may be null
     */
    public void zoomToPoint(float scale, PointF imagePoint, PointF viewPoint, int limitFlags,
                            long durationMs, Runnable onAnimationComplete) {
        // mNewTransform is reused on every call; AnimatedZoomableController copies its values into
        // the stop array when an animation starts, so a later call does not alter a running one.
        calculateZoomToPointTransform(mNewTransform, scale, imagePoint, viewPoint, limitFlags);
        setTransform(mNewTransform, durationMs, onAnimationComplete);
    }

    /**
     * Moves to the transform, animated over durationMs, or at once for a duration of 0 or less.
     */
    public void setTransform(Matrix newTransform, long durationMs, Runnable onAnimationComplete) {
        // For 0 or less, the completion callback runs synchronously before this method returns.
        if (durationMs <= 0) {
            stopAnimation();
            super.setTransform(newTransform);
            if (onAnimationComplete != null) {
                onAnimationComplete.run();
            }
        } else {
            setTransformAnimated(newTransform, durationMs, onAnimationComplete);
        }
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    protected void setAnimating(boolean isAnimating) {
        mIsAnimating = isAnimating;
    }

    protected float[] getStartValues() {
        return mStartValues;
    }

    protected float[] getStopValues() {
        return mStopValues;
    }

    protected Matrix getWorkingTransform() {
        return mWorkingTransform;
    }

    /**
     * Sets outMatrix to the transform at the given fraction (0..1) of the way from the start to
     * the stop values.
     */
    protected void calculateInterpolation(Matrix outMatrix, float fraction) {
        for (int i = 0; i < 9; i++) {
            // A linear blend of each matrix entry: start scale 1, stop scale 3 and fraction 0.5
            // give 0.5 * 1 + 0.5 * 3 = 2. Any easing comes from the fraction the caller passes.
            mCurrentValues[i] = (1 - fraction) * mStartValues[i] + fraction * mStopValues[i];
        }
        outMatrix.setValues(mCurrentValues);
    }

    /**
     * Starts the animation from the current transform to the new one. Implementations fill
     * {@link #getStartValues()} / {@link #getStopValues()}, apply each step with
     * {@link #setTransform(Matrix)} and clear the animating flag at the end.
     */
    protected abstract void setTransformAnimated(Matrix newTransform, long durationMs, Runnable onAnimationComplete);

    protected abstract void stopAnimation();

    @Override
    public void onGestureBegin(TransformGestureDetector detector) {
        // Stopped before the base records the current transform as the gesture start, so the
        // gesture builds on the frame now on screen.
        stopAnimation();
        super.onGestureBegin(detector);
    }

    @Override
    public void onGestureUpdate(TransformGestureDetector detector) {
        // Skipped while animating, so gesture movements and animation frames never both write the
        // transform.
        if (isAnimating()) {
            return;
        }
        super.onGestureUpdate(detector);
    }
}
