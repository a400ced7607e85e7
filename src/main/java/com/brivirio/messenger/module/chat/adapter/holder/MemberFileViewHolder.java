/*
 * File message holder that reuses MemberMessageViewHolder unchanged and differs only by type.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

public class MemberFileViewHolder extends MemberMessageViewHolder {
    public MemberFileViewHolder(View itemView) {
        super(itemView);
    }

}
