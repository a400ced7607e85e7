/*
 * Base message holder subtype with no extra views; construction only forwards the item view.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;

public class PopupSystemMessageHolder extends PopupBaseMessageHolder {

    public PopupSystemMessageHolder(View itemView) {
        super(itemView);
    }
}
