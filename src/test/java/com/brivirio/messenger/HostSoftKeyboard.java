/*
 * Shrinks the visible window frame that a ViewGroup reports while Robolectric's input method
 * manager says the soft keyboard is showing. The bottom loses two fifths of the frame's height.
 */
package com.brivirio.messenger;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's soft keyboard as a window's views see it: while the input method shows it, it covers the lower
 * two fifths of the screen, so the window's visible frame ends above it (Robolectric's own shadow
 * always answers the whole screen).
 */
@Implements(ViewGroup.class)
public class HostSoftKeyboard extends ShadowViewGroup {

    @Implementation
    @Override
    protected void getWindowVisibleDisplayFrame(Rect outRect) {
        // The parent fills in the whole screen first; only its bottom is changed below.
        super.getWindowVisibleDisplayFrame(outRect);
        InputMethodManager input = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (shadowOf(input).isSoftInputVisible()) {
            // Integer arithmetic: a frame from 0 to 1920 loses 1920 * 2 / 5 = 768, so its bottom
            // becomes 1152.
            outRect.bottom -= outRect.height() * 2 / 5;
        }
    }
}
