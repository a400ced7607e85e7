/*
 * Poll rows reuse the outgoing message holder as it is and add no views of their own.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

public class MyPollViewHolder extends MyMessageViewHolder {

    public MyPollViewHolder(View v) {
        super(v);
    }

}
