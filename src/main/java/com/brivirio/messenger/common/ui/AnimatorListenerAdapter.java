/*
 * Implements all four Animator.AnimatorListener callbacks as no-ops, so subclasses override only
 * those they need; a cancelled animator reports onAnimationCancel and then onAnimationEnd, so work
 * placed in onAnimationEnd also runs after a cancel.
 */
package com.brivirio.messenger.common.ui;

import android.animation.Animator;

/**
 * Empty implementation, so subclasses override only the animator callbacks they need.
 */
public class AnimatorListenerAdapter implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
