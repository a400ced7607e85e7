/*
 * Location message holder that adds a required text view and a SimpleDraweeView image to
 * MemberMessageViewHolder. It is not a media holder, so it declares its own image field.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class MemberLocationViewHolder extends MemberMessageViewHolder {

    @Bind(R.id.attachmentInfoString)
    public TextView locationTextView;
    @Bind(R.id.imageView)
    public SimpleDraweeView imageView;

    public MemberLocationViewHolder(View itemView) {
        super(itemView);
    }
}
