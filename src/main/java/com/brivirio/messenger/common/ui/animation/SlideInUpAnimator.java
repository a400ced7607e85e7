/*
 * Fades the target from fully transparent to opaque as one alpha animation; the view's position is
 * not animated, so it appears where it already sits.
 */
package com.brivirio.messenger.common.ui.animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

public class SlideInUpAnimator extends BaseViewAnimator {

    @Override
    public void prepare(View target) {
        ((ViewGroup) target.getParent()).getHeight();
        target.getTop();
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 0, 1));

    }

}
