/*
 * Thin subclass of the base message holder that only passes the item view up.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;

public class PopupMyMessageViewHolder extends PopupBaseMessageHolder {

    public PopupMyMessageViewHolder(View itemView) {
        super(itemView);
    }
}
