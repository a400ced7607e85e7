/*
 * Adds nothing beyond the media holder; its constructor only forwards the item view.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;

public class PopupMyAudioViewHolder extends PopupMyMediaViewHolder {


    public PopupMyAudioViewHolder(View itemView) {
        super(itemView);
    }

}
