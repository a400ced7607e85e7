/*
 * Chat row holder that adds nothing to ChatViewHolder beyond its own type.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

public class ChatSecurityHolder extends ChatViewHolder {


    public ChatSecurityHolder(View itemView) {
        super(itemView);
    }
}
