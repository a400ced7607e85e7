/*
 * Adds no fields or logic; the constructor just forwards the item view.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;

public class PopupMyPollViewHolder extends PopupMyMessageViewHolder {


    public PopupMyPollViewHolder(View itemView) {
        super(itemView);
    }
}
