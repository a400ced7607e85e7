/*
 * File row holder; a distinct type with no views beyond the member message holder.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;

public class PopupMemberFileViewHolder extends PopupMemberMessageViewHolder {
    public PopupMemberFileViewHolder(View itemView) {
        super(itemView);
    }
}
