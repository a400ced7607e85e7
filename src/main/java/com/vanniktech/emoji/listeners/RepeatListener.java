/*
 * Turns a held touch into repeated clicks. ACTION_DOWN records the view, clicks once and schedules
 * handlerRunnable on the main-thread Handler. Each run of the runnable schedules the next one
 * before clicking. Up, cancel and outside remove the pending runnable and clear downView, which
 * also stops any run already queued.
 */
package com.vanniktech.emoji.listeners;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that clicks once on press, then again after initialInterval and every
 * normalInterval while the finger stays down.
 */
public final class RepeatListener implements View.OnTouchListener {

    private final long initialInterval;
    private final long normalInterval;
    private final View.OnClickListener clickListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between a down event and the matching up, cancel or outside event; the
     * runnable stops when it finds null.
     */
    private View downView;

    private final Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            if (downView == null) {
                return;
            }
            // Schedules the next repeat before clicking, so the spacing stays normalInterval while
            // the finger is down.
            handler.postDelayed(this, normalInterval);
            clickListener.onClick(downView);
        }
    };

    public RepeatListener(final long initialInterval, final long normalInterval, final View.OnClickListener clickListener) {
        if (clickListener == null) {
            throw new IllegalArgumentException("null runnable");
        }
        // Zero is allowed and posts the repeat with no delay; only negative values are rejected.
        if (initialInterval < 0 || normalInterval < 0) {
            throw new IllegalArgumentException("negative interval");
        }
        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drops a repeat left over from an earlier press before starting a new one.
                handler.removeCallbacks(handlerRunnable);
                downView = view;
                // With initialInterval 500 and normalInterval 100, clicks come at 0, 500, 600, 700
                // ms and so on until release.
                handler.postDelayed(handlerRunnable, initialInterval);
                view.setPressed(true);
                clickListener.onClick(view);
                // Returning true consumes the down event, which the view needs in order to receive
                // the later up event.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                handler.removeCallbacks(handlerRunnable);
                if (downView != null) {
                    downView.setPressed(false);
                }
                downView = null;
                return true;
            default:
                // Moves and other actions are not consumed and leave the repeat running.
                return false;
        }
    }
}
