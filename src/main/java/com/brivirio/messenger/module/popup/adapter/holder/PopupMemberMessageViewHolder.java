/*
 * Holder for rows of messages from other members; it adds nothing to the base message holder.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;

public class PopupMemberMessageViewHolder extends PopupBaseMessageHolder {
    public PopupMemberMessageViewHolder(View itemView) {
        super(itemView);
    }

}
