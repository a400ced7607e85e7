/*
 * MyMessageViewHolder subtype with no fields or behaviour of its own.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

public class MyAudioViewHolder extends MyMessageViewHolder {

    public MyAudioViewHolder(View itemView) {
        super(itemView);
    }
}
