/*
 * Feeds raw touches to a GestureDetectorCompat and reports only single taps and long presses to
 * the abstract onClick, with the event's x and y and a long-press flag; scrolls, flings and
 * show-press are ignored. disable and enable toggle a flag that is checked before each report, so
 * gestures are swallowed while it is off.
 */
package com.brivirio.messenger.module.home.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public abstract class BubbleTouchListener implements View.OnTouchListener, GestureDetector.OnGestureListener {

    private volatile boolean mIsEnabled = true;
    private final GestureDetectorCompat mDetectorCompat;

    public BubbleTouchListener(Context context) {
        mDetectorCompat = new GestureDetectorCompat(context, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the detector, and the detector's result becomes this listener's
        // result.
        return mDetectorCompat.onTouchEvent(event);
    }

    @Override
    public synchronized boolean onSingleTapUp(MotionEvent e) {
        if (!mIsEnabled) return false;

        onClick(e.getX(), e.getY(), false);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public synchronized boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public synchronized void onLongPress(MotionEvent e) {
        // While disabled, a long press is dropped the same way a tap is.
        if (!mIsEnabled) return;

        onClick(e.getX(), e.getY(), true);
    }

    public abstract void onClick(float x, float y, boolean isLongPress);

    @Override
    public synchronized boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    public synchronized void disable() {
        mIsEnabled = false;
    }

    public synchronized void enable() {
        mIsEnabled = true;
    }
}
