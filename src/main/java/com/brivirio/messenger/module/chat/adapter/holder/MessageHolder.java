/*
 * Base holder for chat message rows that adds two optional views to ChatViewHolder, a time text
 * view and a retry view; either one is null when it is absent from the layout.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class MessageHolder extends ChatViewHolder {

    @Nullable
    @Bind(R.id.messageTime)
    public TextView mMessageTimeView;

    @Nullable
    @Bind(R.id.retryView)
    public View retryView;

    public MessageHolder(View itemView) {
        super(itemView);
    }
}
