/*
 * MemberMessageViewHolder subtype that adds no fields or behaviour of its own.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

public class MemberPollViewHolder extends MemberMessageViewHolder {

    public MemberPollViewHolder(View itemView) {
        super(itemView);
    }
}
