/*
 * Runs circular reveals for the children of one parent view and clips those children while they
 * draw. createAnimator builds an ObjectAnimator that drives the radius in a RevealValues through
 * the REVEAL property. Its start listener registers the values in a map keyed by the child, and
 * its end listener removes them. While the values are registered, transform clips the parent's
 * canvas to a circle at the current radius. Each radius change invalidates both the child and the
 * parent so that the clip is drawn again.
 */
package com.brivirio.messenger.common.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.Property;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the state of the circular reveals running on the children of one {@link RevealViewGroup}
 * and clips each revealed child to its current circle while the parent draws it.
 */
public class ViewRevealManager {

    /**
     * Animated property: the current radius of a reveal.
     */
    public static final Property<RevealValues, Float> REVEAL = new Property<RevealValues, Float>(Float.class, "revealRadius") {
        @Override
        public Float get(RevealValues values) {
            return values.getRadius();
        }

        @Override
        public void set(RevealValues values, Float radius) {
            // Called on each animation frame with the interpolated radius; transform reads this
            // value the next time the child is drawn.
            values.setRadius(radius);
            values.getTarget().invalidate();
            // The clip is applied by the parent in drawChild, so the parent must redraw too.
            if (values.getTarget().getParent() instanceof View) {
                ((View) values.getTarget().getParent()).invalidate();
            }
        }
    };

    /**
     * Holds only reveals between their start and end, one entry per child: a later reveal of the
     * same view replaces the earlier entry, and the first of them to end removes it.
     */
    private final Map<View, RevealValues> mTargets = new HashMap<>();
    /**
     * Reused by transform for every clip instead of allocating a new path on each draw.
     */
    private final Path mPath = new Path();

    /**
     * Creates the animator of one reveal. The values are tracked from start to end, so the child
     * is clipped only while its reveal runs.
     */
    public ObjectAnimator createAnimator(RevealValues values) {
        // Animates from the start radius to the end radius; for example, start 0 and end 300 grows
        // a circle from the centre point until it reaches 300 pixels out.
        ObjectAnimator animator = ObjectAnimator.ofFloat(values, REVEAL, values.getStartRadius(), values.getEndRadius());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Registration waits for the start, so a reveal with a start delay leaves the
                // child unclipped until it begins.
                values.setClipping(true);
                mTargets.put(values.getTarget(), values);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                values.setClipping(false);
                mTargets.remove(values.getTarget());
                // Draws the child once more without the clip, since no further radius change will
                // invalidate it.
                values.getTarget().invalidate();
            }
        });
        return animator;
    }

    /**
     * A subclass may return true to have its own {@link #createAnimator} used on every API level.
     */
    public boolean hasCustomerRevealAnimator() {
        return false;
    }

    /**
     * Clips the canvas to the reveal circle of the child, if a reveal of it is running.
     *
     * @return true when a clip was applied
     */
    public boolean transform(Canvas canvas, View child) {
        // Children without a running reveal draw normally; false tells the caller that no clip was
        // set.
        RevealValues values = mTargets.get(child);
        if (values == null || !values.isClipping()) {
            return false;
        }
        mPath.reset();
        // The centre is relative to the child; the canvas is in the parent's coordinates.
        mPath.addCircle(child.getX() + values.getCenterX(), child.getY() + values.getCenterY(),
                values.getRadius(), Path.Direction.CW);
        // INTERSECT keeps any clip the canvas already has, so the child shows only where both
        // overlap. Example: a child at x 100 with centre x 50 gets a circle centred at 150 in
        // parent coordinates.
        canvas.clipPath(mPath, Region.Op.INTERSECT);
        return true;
    }

    public boolean isClipped(View child) {
        RevealValues values = mTargets.get(child);
        // True only between the start and end of a reveal of this child.
        return values != null && values.isClipping();
    }

    /**
     * Centre, radii and current radius of one reveal of one view.
     */
    public static final class RevealValues {
        private final View mTarget;
        private final int mCenterX;
        private final int mCenterY;
        private final float mStartRadius;
        private final float mEndRadius;
        private float mRadius;
        private boolean mClipping;

        public RevealValues(View target, int centerX, int centerY, float startRadius, float endRadius) {
            mTarget = target;
            mCenterX = centerX;
            mCenterY = centerY;
            mStartRadius = startRadius;
            mEndRadius = endRadius;
            // The current radius starts at startRadius, so a transform call before the first frame
            // clips to the start circle.
            mRadius = startRadius;
        }

        public View getTarget() {
            return mTarget;
        }

        public int getCenterX() {
            return mCenterX;
        }

        public int getCenterY() {
            return mCenterY;
        }

        public float getStartRadius() {
            return mStartRadius;
        }

        public float getEndRadius() {
            return mEndRadius;
        }

        public float getRadius() {
            return mRadius;
        }

        public void setRadius(float radius) {
            mRadius = radius;
        }

        public boolean isClipping() {
            return mClipping;
        }

        public void setClipping(boolean clipping) {
            mClipping = clipping;
        }
    }

    /**
     * Puts the revealed view on the given layer type while the reveal runs and restores its own
     * type afterwards.
     */
    public static class ChangeViewLayerTypeAdapter extends AnimatorListenerAdapter {
        private final RevealValues mValues;
        private final int mLayerType;
        private final int mOriginalLayerType;

        public ChangeViewLayerTypeAdapter(RevealValues values, int layerType) {
            mValues = values;
            mLayerType = layerType;
            // Read at construction, so the type restored is the one the view had when this
            // listener was made, not when the animation started.
            mOriginalLayerType = values.getTarget().getLayerType();
        }

        @Override
        public void onAnimationStart(Animator animation) {
            mValues.getTarget().setLayerType(mLayerType, null);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mValues.getTarget().setLayerType(mOriginalLayerType, null);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Restores on cancel as well as on end, so the view does not keep the temporary layer
            // type when the reveal is cut short.
            mValues.getTarget().setLayerType(mOriginalLayerType, null);
        }
    }
}
