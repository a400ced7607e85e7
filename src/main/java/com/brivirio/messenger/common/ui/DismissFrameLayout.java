/*
 * Runs a drag-to-dismiss gesture over its children. onInterceptTouchEvent watches a gesture that
 * started on a child and claims it once it is mostly vertical, while onTouchEvent handles gestures
 * that no child took. Both paths call startDrag, and every move after that goes through applyDrag,
 * which translates and shrinks all children and reports the change in progress. Release or cancel
 * goes through finishDrag, which either reports a dismiss or animates the children back.
 * Multi-finger gestures and zoomed images are left to the children.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.brivirio.messenger.common.ui.zoom.ZoomableController;
import com.brivirio.messenger.common.ui.zoom.ZoomableDraweeView;

/**
 * Frame that lets the user drag its content up or down to dismiss it, as in full-screen image
 * viewers. A mostly vertical drag of one finger is taken over unless a zoomable image inside is
 * zoomed. The content follows the finger and shrinks a little; released beyond a quarter of the
 * height it is dismissed, otherwise it moves back.
 */
public class DismissFrameLayout extends FrameLayout {

    /**
     * Releasing beyond this share of the view's height counts as a dismiss; on a 2000 px tall
     * view, that means more than 500 px.
     */
    private static final float DISMISS_FRACTION = 0.25f;
    /**
     * Scale of the children at full progress, which is a drag of the whole height.
     */
    private static final float MIN_SCALE = 0.8f;
    private static final long RESTORE_DURATION = 200;

    /**
     * Told about the drag.
     */
    public interface OnDismissListener {
        /**
         * The drag progress (distance / height) changed by this much since the last report;
         * negative when the content moves back.
         */
        void onScaleProgress(float progress);

        /**
         * Released far enough: the content should be closed.
         */
        void onDismiss();

        /**
         * Released too early: the content moves back.
         */
        void onCancel();

        void onStateChanged(boolean pageIsDragging);
    }

    private OnDismissListener mDismissListener;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mDragging;
    /**
     * Progress sent last time, so onScaleProgress can report the difference.
     */
    private float mLastProgress;

    public DismissFrameLayout(Context context) {
        this(context, null);
    }

    public DismissFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DismissFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }

    /**
     * Whether a zoomable image inside is zoomed; it then keeps the gestures.
     */
    private boolean isContentZoomed() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ZoomableDraweeView) {
                ZoomableController controller = ((ZoomableDraweeView) child).getZoomableController();
                // A scale of 1.01 or less still counts as not zoomed.
                if (controller != null && controller.getScaleFactor() > 1.01f) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Start point for all later distances; it is reset here so each gesture is judged
                // on its own.
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 || isContentZoomed()) {
                    return false;
                }
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                // Claims the gesture only after it passes the touch slop and has moved at least
                // twice as far vertically as sideways: dy 30 with dx 10 qualifies, while dy 30
                // with dx 20 does not.
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx) * 2) {
                    startDrag();
                    // Returning true hands the rest of the gesture to onTouchEvent, which finds
                    // mDragging already set.
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                // Consumed so that the later moves of a gesture no child took arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    float dy = event.getRawY() - mDownY;
                    // The sideways test is skipped here; only the slop, a single finger and no
                    // zoom are required.
                    if (Math.abs(dy) > mTouchSlop && !isContentZoomed() && event.getPointerCount() == 1) {
                        startDrag();
                    } else {
                        // Below the slop the move is consumed, but the children do not move.
                        return true;
                    }
                }
                // The distance is measured from the down point, not from the last move, so the
                // content follows the finger directly.
                applyDrag(event.getRawY() - mDownY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // Only an up can dismiss; a cancel always moves the content back.
                    finishDrag(event.getRawY() - mDownY, event.getActionMasked() == MotionEvent.ACTION_UP);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startDrag() {
        mDragging = true;
        mLastProgress = 0;
        if (getParent() != null) {
            // Stops parents from taking the gesture away mid-drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mDismissListener != null) {
            mDismissListener.onStateChanged(true);
        }
    }

    private void applyDrag(float dy) {
        // At least 1, so a view that has not been laid out yet does not divide by zero.
        int height = Math.max(getHeight(), 1);
        // On a 2000 px view, a drag of 500 px in either direction gives progress 0.25 and scale 1
        // - 0.2 * 0.25 = 0.95.
        float progress = Math.min(1f, Math.abs(dy) / height);
        float scale = 1f - (1f - MIN_SCALE) * progress;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(dy);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        if (mDismissListener != null) {
            // Reports only the change: moving from 0.25 to 0.2 sends -0.05.
            mDismissListener.onScaleProgress(progress - mLastProgress);
        }
        mLastProgress = progress;
    }

    private void finishDrag(float dy, boolean released) {
        mDragging = false;
        if (mDismissListener != null) {
            mDismissListener.onStateChanged(false);
        }
        if (released && Math.abs(dy) > getHeight() * DISMISS_FRACTION) {
            if (mDismissListener != null) {
                mDismissListener.onDismiss();
            }
            // On a dismiss the children keep their dragged position and scale; closing them is
            // left to the listener.
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).animate().translationY(0).scaleX(1f).scaleY(1f).setDuration(RESTORE_DURATION).start();
        }
        mLastProgress = 0;
        if (mDismissListener != null) {
            mDismissListener.onCancel();
        }
    }
}
