/*
 * Fades the target in from transparent while it slides up from a quarter of its height below, e.g.
 * from 40px down for a 160px view.
 */
package com.brivirio.messenger.common.ui.animation;

import android.animation.ObjectAnimator;
import android.view.View;

public class FadeInUpAnimator extends BaseViewAnimator {

    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                ObjectAnimator.ofFloat(target, "translationY", target.getHeight() / 4, 0));
    }
}
