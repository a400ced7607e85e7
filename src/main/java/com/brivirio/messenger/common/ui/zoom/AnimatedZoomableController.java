/*
 * Implements the animated zoom with one reused ValueAnimator that runs a fraction from 0 to 1 with
 * deceleration. Each start copies the current and target matrices into the start and stop arrays.
 * Every frame then blends them and applies the result through the base setTransform.
 */
package com.brivirio.messenger.common.ui.zoom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.view.animation.DecelerateInterpolator;

/**
 * Animated zoomable controller driven by a {@link ValueAnimator}; the default controller of
 * {@link ZoomableDraweeView}.
 */
public class AnimatedZoomableController extends AbstractAnimatedZoomableController {

    private final ValueAnimator mValueAnimator;

    public AnimatedZoomableController(TransformGestureDetector gestureDetector) {
        super(gestureDetector);
        mValueAnimator = ValueAnimator.ofFloat(0, 1);
        mValueAnimator.setInterpolator(new DecelerateInterpolator());
    }

    public static AnimatedZoomableController newInstance() {
        return new AnimatedZoomableController(new TransformGestureDetector());
    }

    @Override
    protected void setTransformAnimated(Matrix newTransform, long durationMs, final Runnable onAnimationComplete) {
        stopAnimation();
        // Listeners from the previous run are dropped, so its frame and completion handlers do not
        // fire during this run.
        mValueAnimator.removeAllUpdateListeners();
        mValueAnimator.removeAllListeners();
        setAnimating(true);
        getTransform().getValues(getStartValues());
        newTransform.getValues(getStopValues());
        mValueAnimator.setDuration(durationMs);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                calculateInterpolation(getWorkingTransform(), (float) animation.getAnimatedValue());
                // The one-argument base setTransform applies the frame without limits, and the
                // listener hears every frame through onTransformChanged.
                AnimatedZoomableController.super.setTransform(getWorkingTransform());
            }
        });
        mValueAnimator.addListener(new AnimatorListenerAdapter() {
            // Belongs to this run only, so cancelling this run suppresses only its own completion
            // callback.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setAnimating(false);
                // End also follows a cancel, so the flag is cleared on both paths, while the
                // callback runs only when the animation finished by itself.
                if (!mCancelled && onAnimationComplete != null) {
                    onAnimationComplete.run();
                }
            }
        });
        mValueAnimator.start();
    }

    @Override
    protected void stopAnimation() {
        if (!isAnimating()) {
            return;
        }
        // Cancelling runs the end listener, which clears the animating flag.
        mValueAnimator.cancel();
    }
}
