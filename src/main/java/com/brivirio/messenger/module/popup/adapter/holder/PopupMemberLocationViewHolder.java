/*
 * Location row holder; it adds no views to the member message holder.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;

public class PopupMemberLocationViewHolder extends PopupMemberMessageViewHolder {
    public PopupMemberLocationViewHolder(View itemView) {
        super(itemView);
    }
}
