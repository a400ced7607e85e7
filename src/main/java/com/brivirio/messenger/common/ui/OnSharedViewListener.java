/*
 * Single callback that hands a Serializable value to the listener.
 */
package com.brivirio.messenger.common.ui;

import java.io.Serializable;

public interface OnSharedViewListener {
    void onSharedViewListener(Serializable shared);
}
