/*
 * Callback invoked with a BubbleColor when the color changes.
 */
package com.brivirio.messenger.module.bubbble;

import com.brivirio.messenger.common.local.BubbleColor;

public interface OnColorChangeListener {
    public void onColorChange(BubbleColor color);
}
