/*
 * MyMessageViewHolder subtype that adds nothing beyond its parent constructor.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

public class MyFileViewHolder extends MyMessageViewHolder {

    public MyFileViewHolder(View itemView) {
        super(itemView);
    }
}
