/*
 * MyMessageViewHolder subtype that only passes itemView to its parent.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

public class MyContactViewHolder extends MyMessageViewHolder {
    public MyContactViewHolder(View itemView) {
        super(itemView);
    }
}
