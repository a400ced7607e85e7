/*
 * Wraps an existing Window.Callback and intercepts only the back key, sending it to the given
 * activity's onBackPressed; every other callback method forwards to the wrapped callback. To
 * install it, set it on the window; to undo it, set getCallback's result back. With a null wrapped
 * callback, methods report false or null, or do nothing. With a null activity, the back key is
 * forwarded like any other key.
 */
package com.brivirio.messenger.module.attach.file;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Stands in for the picker window's callback while files are being selected. The back key goes
 * to the activity's own back handling (one folder up) instead of closing the selection mode, so
 * files can be picked from several folders. Everything else is passed to the original callback,
 * which getCallback() returns so it can be put back.
 */
public class FileWindowCallbackDelegate implements Window.Callback {

    /**
     * May be null; every forwarding method checks it first.
     */
    private final Window.Callback mCallback;
    /**
     * Receiver of back presses; when it is null, the delegate is a plain pass-through.
     */
    private final FilePickerActivity mActivity;

    public FileWindowCallbackDelegate(Window.Callback callback, FilePickerActivity activity) {
        mCallback = callback;
        mActivity = activity;
    }

    /**
     * The callback this one replaced.
     */
    public Window.Callback getCallback() {
        // May be null if null was wrapped. Setting it back on the window restores the original
        // dispatch.
        return mCallback;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Matches both the down and the up event of back, and any repeats, whenever an activity is
        // set.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mActivity != null) {
            // Both halves of the key are consumed; the step back happens once, on release.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                // A release flagged as canceled is swallowed without stepping back.
                mActivity.onBackPressed();
            }
            // Returning true for every back event, not only the release, keeps the wrapped
            // callback from ever seeing back. It therefore cannot start its own back handling from
            // the press.
            return true;
        }
        // Other keys go to the wrapped callback; without one, they report false, as if unhandled.
        return mCallback != null && mCallback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return mCallback != null && mCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return mCallback != null && mCallback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return mCallback != null && mCallback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mCallback != null && mCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return mCallback != null && mCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        // Returns null when nothing is wrapped, meaning no custom panel view.
        return mCallback != null ? mCallback.onCreatePanelView(featureId) : null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Forwarded unchanged, so the panel menu is built as it would be without the delegate.
        // False, when nothing is wrapped, means no menu is shown.
        return mCallback != null && mCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return mCallback != null && mCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return mCallback != null && mCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return mCallback != null && mCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        // Void callbacks are forwarded when a wrapped callback exists and dropped otherwise.
        if (mCallback != null) {
            mCallback.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onContentChanged() {
        if (mCallback != null) {
            mCallback.onContentChanged();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (mCallback != null) {
            mCallback.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (mCallback != null) {
            mCallback.onAttachedToWindow();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (mCallback != null) {
            mCallback.onDetachedFromWindow();
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (mCallback != null) {
            mCallback.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Forwarded as is; false without a wrapped callback reports that no search was started.
        return mCallback != null && mCallback.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return mCallback != null && mCallback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // Null is returned when nothing is wrapped, which lets the window present the action mode
        // itself.
        return mCallback != null ? mCallback.onWindowStartingActionMode(callback) : null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Same as the one-argument form, with the action mode type passed through unchanged.
        return mCallback != null ? mCallback.onWindowStartingActionMode(callback, type) : null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // The start and finish of an action mode, such as the selection mode, still reach the
        // wrapped callback.
        if (mCallback != null) {
            mCallback.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (mCallback != null) {
            mCallback.onActionModeFinished(mode);
        }
    }
}
