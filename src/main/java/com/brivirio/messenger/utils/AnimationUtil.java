/*
 * Builds a looping spinner rotation for loading indicators. The factory configures a
 * RotateAnimation and gives each caller its own instance, so several views can spin independently.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Animation factories.
 */
public class AnimationUtil {

    private static final long ROTATE_DURATION_MS = 1000;

    private AnimationUtil() {
    }

    /**
     * Endless full turn around the view's centre, one turn per second at constant speed, as used
     * for loading indicators. Each call returns a new animation.
     */
    public static Animation getRotateAnimation(Context context) {
        // Pivot values of 0.5 relative to the view itself put the axis at its centre, whatever the
        // view's size.
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(ROTATE_DURATION_MS);
        // Without the linear interpolator, the default one would slow down and speed up within
        // each turn.
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        // RESTART jumps from 360 back to 0 degrees, which is the same angle, so the repeats join
        // without a visible jump.
        rotate.setRepeatMode(Animation.RESTART);
        return rotate;
    }
}
