/*
 * Runs view animations through an AnimatorSet. animate creates a fresh set, lets the subclass's
 * prepare fill it through getAnimatorAgent, applies the stored duration and starts it. cancel and
 * isRunning act on the set of the latest animate call, or on the empty set from the constructor if
 * animate has not run yet.
 */
package com.brivirio.messenger.common.ui.animation;

import android.animation.AnimatorSet;
import android.view.View;

/**
 * Base of the small view animations in this package. Subclasses fill the shared
 * {@link AnimatorSet} in {@link #prepare(View)}; {@link #animate(View)} then runs it on the view.
 */
public abstract class BaseViewAnimator {

    public static final long DURATION = 1000;

    private AnimatorSet mAnimatorSet;
    private long mDuration = DURATION;

    public BaseViewAnimator() {
        mAnimatorSet = new AnimatorSet();
    }

    /**
     * Adds this animation's animators for the target to {@link #getAnimatorAgent()}.
     */
    public abstract void prepare(View target);

    /**
     * Prepares the animators for the target and starts them. A new set is used on every call, so
     * the same animator object may be run again.
     */
    public void animate(View target) {
        // Replaced before prepare, because prepare fills whatever set getAnimatorAgent returns at
        // that moment.
        mAnimatorSet = new AnimatorSet();
        prepare(target);
        // Set after prepare so the duration applies to every child animator the subclass added.
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.start();
    }

    /**
     * Returns this so calls can be chained; the new value takes effect from the next animate call
     * on.
     */
    public BaseViewAnimator setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public long getDuration() {
        return mDuration;
    }

    public void cancel() {
        mAnimatorSet.cancel();
    }

    public boolean isRunning() {
        return mAnimatorSet.isRunning();
    }

    public AnimatorSet getAnimatorAgent() {
        return mAnimatorSet;
    }
}
