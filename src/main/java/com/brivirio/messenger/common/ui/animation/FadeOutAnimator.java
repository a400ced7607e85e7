/*
 * Fades the target from its current alpha to fully transparent, so a partly faded view continues
 * smoothly without jumping.
 */
package com.brivirio.messenger.common.ui.animation;

import android.animation.ObjectAnimator;
import android.view.View;

public class FadeOutAnimator extends BaseViewAnimator {

    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", target.getAlpha(), 0));
    }
}
