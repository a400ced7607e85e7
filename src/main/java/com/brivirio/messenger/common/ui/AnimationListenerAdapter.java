/*
 * Implements all three Animation.AnimationListener callbacks as no-ops, so a subclass that only
 * needs onAnimationEnd overrides just that one.
 */
package com.brivirio.messenger.common.ui;

import android.view.animation.Animation;

/**
 * Empty implementation, so subclasses override only the view animation callbacks they need.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
