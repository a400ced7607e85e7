/*
 * Holds a location message's image view and its text view, which is bound to the attachment info
 * id. Neither field is marked nullable, and both bindings are required, so any layout used here
 * must contain both ids.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyLocationViewHolder extends MyMessageViewHolder {

    @Bind(R.id.imageView)
    public SimpleDraweeView imageView;

    @Bind(R.id.attachmentInfoString)
    public TextView locationTextView;

    public MyLocationViewHolder(View v) {
        super(v);
    }

}
