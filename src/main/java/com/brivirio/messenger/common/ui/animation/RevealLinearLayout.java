/*
 * A LinearLayout that gives each child a chance to be reshaped by its ViewRevealManager while
 * drawn, which makes it a valid parent for ViewAnimationUtils reveals.
 */
package com.brivirio.messenger.common.ui.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RevealLinearLayout extends LinearLayout implements RevealViewGroup {

    private ViewRevealManager manager = new ViewRevealManager();

    public RevealLinearLayout(Context context) {
        this(context, null);
    }

    public RevealLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Saving before the manager transforms the canvas and restoring in finally confine each
        // child's clip to that child alone, even when the super call throws.
        try {
            canvas.save();
            manager.transform(canvas, child);
            return super.drawChild(canvas, child, drawingTime);
        } finally {
            canvas.restore();
        }
    }

    @Override
    public ViewRevealManager getViewRevealManager() {
        return manager;
    }
}
