/*
 * Builds a single vertical bounce: seven evenly spaced translationY keyframes peak at jumpTo one
 * third of the way in, then hold at rest for the final half.
 */
package com.brivirio.messenger.common.ui.animation;

import android.animation.ObjectAnimator;
import android.view.View;

public class BounceAnimator extends BaseViewAnimator {
    private int jumpTo;

    public BounceAnimator(int jumpTo) {
        this.jumpTo = jumpTo;
    }

    @Override public void prepare(View view) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(view, "translationY", 0, 0, jumpTo, 0, 0, 0, 0)
        );
    }
}
