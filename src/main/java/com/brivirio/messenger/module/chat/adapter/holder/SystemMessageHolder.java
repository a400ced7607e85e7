/*
 * System message row holder whose only added view is a nullable text view for the message text.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class SystemMessageHolder extends ChatViewHolder {

    @Nullable
    @Bind(R.id.systemMessageText)
    public TextView systemMessageTextView;

    public SystemMessageHolder(View v) {
        super(v);
    }
}
