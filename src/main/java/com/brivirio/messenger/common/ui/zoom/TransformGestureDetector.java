package com.brivirio.messenger.common.ui.zoom;

import android.view.MotionEvent;

/**
 * Follows up to two pointers and reports the gesture as a translation and a scale relative to where
 * the gesture started. When pointers go down or up, the gesture is restarted from the current
 * positions, so the values never jump.
 */
public class TransformGestureDetector {

    private static final int MAX_POINTERS = 2;

    public interface Listener {
        void onGestureBegin(TransformGestureDetector detector);

        void onGestureUpdate(TransformGestureDetector detector);

        void onGestureEnd(TransformGestureDetector detector);
    }

    private Listener mListener;
    private boolean mGestureInProgress;
    private int mPointerCount;
    private final int[] mId = new int[MAX_POINTERS];
    private final float[] mStartX = new float[MAX_POINTERS];
    private final float[] mStartY = new float[MAX_POINTERS];
    private final float[] mCurrentX = new float[MAX_POINTERS];
    private final float[] mCurrentY = new float[MAX_POINTERS];

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void reset() {
        mGestureInProgress = false;
        mPointerCount = 0;
    }

    public boolean isGestureInProgress() {
        return mGestureInProgress;
    }

    public int getPointerCount() {
        return mPointerCount;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                updateCurrent(event);
                if (!mGestureInProgress && mPointerCount > 0) {
                    mGestureInProgress = true;
                    if (mListener != null) mListener.onGestureBegin(this);
                }
                if (mGestureInProgress && mListener != null) {
                    mListener.onGestureUpdate(this);
                }
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // The pointer set changes: end the running gesture and start a new one from the
                // pointers that remain.
                stopGesture();
                int skip = (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        || event.getActionMasked() == MotionEvent.ACTION_UP) ? event.getActionIndex() : -1;
                startFrom(event, skip);
                if (mPointerCount > 0) {
                    mGestureInProgress = true;
                    if (mListener != null) mListener.onGestureBegin(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopGesture();
                mPointerCount = 0;
                break;
        }
        return true;
    }

    private void stopGesture() {
        if (mGestureInProgress) {
            mGestureInProgress = false;
            if (mListener != null) mListener.onGestureEnd(this);
        }
    }

    private void startFrom(MotionEvent event, int skipIndex) {
        mPointerCount = 0;
        for (int i = 0; i < event.getPointerCount() && mPointerCount < MAX_POINTERS; i++) {
            if (i == skipIndex) continue;
            mId[mPointerCount] = event.getPointerId(i);
            mStartX[mPointerCount] = mCurrentX[mPointerCount] = event.getX(i);
            mStartY[mPointerCount] = mCurrentY[mPointerCount] = event.getY(i);
            mPointerCount++;
        }
    }

    private void updateCurrent(MotionEvent event) {
        for (int i = 0; i < mPointerCount; i++) {
            int index = event.findPointerIndex(mId[i]);
            if (index != -1) {
                mCurrentX[i] = event.getX(index);
                mCurrentY[i] = event.getY(index);
            }
        }
    }

    private static float centre(float[] values, int count) {
        float sum = 0;
        for (int i = 0; i < count; i++) sum += values[i];
        return count > 0 ? sum / count : 0;
    }

    public float getPivotX() {
        return centre(mStartX, mPointerCount);
    }

    public float getPivotY() {
        return centre(mStartY, mPointerCount);
    }

    public float getTranslationX() {
        return centre(mCurrentX, mPointerCount) - centre(mStartX, mPointerCount);
    }

    public float getTranslationY() {
        return centre(mCurrentY, mPointerCount) - centre(mStartY, mPointerCount);
    }

    /**
     * Ratio of the current to the starting distance of the two pointers; 1 with one pointer.
     */
    public float getScale() {
        if (mPointerCount < 2) {
            return 1;
        }
        float startDistance = (float) Math.hypot(mStartX[1] - mStartX[0], mStartY[1] - mStartY[0]);
        float currentDistance = (float) Math.hypot(mCurrentX[1] - mCurrentX[0], mCurrentY[1] - mCurrentY[0]);
        return startDistance > 0 ? currentDistance / startDistance : 1;
    }
}
