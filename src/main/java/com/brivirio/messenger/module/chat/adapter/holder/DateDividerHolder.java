/*
 * Holder for a date divider row. Its single extra view, a text view, is optional and may be null
 * after binding.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class DateDividerHolder extends ChatViewHolder {

    @Nullable
    @Bind(R.id.dateDivider)
    public TextView dateDivider;


    public DateDividerHolder(View itemView) {
        super(itemView);

    }

}
