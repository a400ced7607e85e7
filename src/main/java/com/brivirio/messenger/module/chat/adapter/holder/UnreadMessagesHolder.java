/*
 * Unread-messages row holder with one nullable text view, bound to the same id that the system
 * message holder uses.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class UnreadMessagesHolder extends ChatViewHolder {

    @Nullable
    @Bind(R.id.systemMessageText)
    public TextView systemMessageTextView;

    public UnreadMessagesHolder(View v) {
        super(v);
    }
}
