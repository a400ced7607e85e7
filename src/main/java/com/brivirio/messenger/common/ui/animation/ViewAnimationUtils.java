/*
 * Creates circular reveal animators for a view whose direct parent implements RevealViewGroup. On
 * API 21 and up the platform reveal is returned unless the parent's manager reports a custom
 * reveal animator. Otherwise the manager builds an ObjectAnimator from RevealValues. When the
 * requested layer type differs from the view's current one, a ChangeViewLayerTypeAdapter listener
 * is attached as well.
 */
package com.brivirio.messenger.common.ui.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;

public final class ViewAnimationUtils {

    private static final boolean LOLLIPOP_PLUS = Build.VERSION.SDK_INT >= 21;

    public static Animator createCircularReveal(View view,
                                                int centerX,
                                                int centerY,
                                                float startRadius,
                                                float endRadius) {
        // The software layer type takes effect only on the manager-built path; a platform reveal
        // ignores it.
        return createCircularReveal(view, centerX, centerY, startRadius, endRadius,
                View.LAYER_TYPE_SOFTWARE);
    }


    public static Animator createCircularReveal(View view,
                                                int centerX,
                                                int centerY,
                                                float startRadius,
                                                float endRadius, int layerType) {
        final ViewParent parent = view.getParent();
        // Checked before the SDK branch, so a parent without a manager throws even on versions
        // where the platform reveal would otherwise be used.
        if (!(parent instanceof RevealViewGroup)) {
            throw new IllegalArgumentException("Parent must be instance of RevealViewGroup");
        }

        ViewRevealManager manager = ((RevealViewGroup) parent).getViewRevealManager();
        if (!manager.hasCustomerRevealAnimator() && LOLLIPOP_PLUS) {
            return android.view.ViewAnimationUtils.createCircularReveal(view,
                    centerX, centerY, startRadius, endRadius);
        }

        ViewRevealManager.RevealValues values = new ViewRevealManager.RevealValues(view, centerX, centerY, startRadius, endRadius);
        ObjectAnimator animator = manager.createAnimator(values);
        // The adapter is added only on a mismatch: requesting software for a view already on a
        // software layer adds no listener.
        if (layerType != view.getLayerType()) {
            animator.addListener(new ViewRevealManager.ChangeViewLayerTypeAdapter(values, layerType));
        }
        return animator;
    }
}
