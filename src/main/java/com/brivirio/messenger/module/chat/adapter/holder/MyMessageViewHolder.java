/*
 * Shared holder for outgoing message rows. It keeps optional status and broadcast icons and
 * provides the URL preview views. These are looked up in the item view on each call rather than
 * stored in fields.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.module.chat.UrlPreviewable;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyMessageViewHolder extends BaseMessageHolder implements UrlPreviewable {

    /**
     * May be null when the inflated layout has no status icon id.
     */
    @Nullable
    @Bind(R.id.messageStatus)
    public ImageView mMessageStatusView;

    @Nullable
    @Bind(R.id.broadcastIcon)
    public ImageView mBroadcastIcon;

    public MyMessageViewHolder(View v) {
        super(v);
    }

    /**
     * Each preview getter searches itemView anew on every call. If the id is absent, the lookup
     * returns null and the cast passes that null through to the caller.
     */
    @Override
    public ViewGroup getContainer() {
        return (ViewGroup) ButterKnife.findById(this.itemView, R.id.messagePreviewContainer);
    }

    @Override
    public TextView getUrlView() {
        return (TextView) ButterKnife.findById(this.itemView, R.id.messagePreviewUrl);
    }

    @Override
    public TextView getTitleView() {
        return (TextView) ButterKnife.findById(this.itemView, R.id.messagePreviewTitle);
    }

    @Override
    public SimpleDraweeView getImageView() {
        return (SimpleDraweeView) ButterKnife.findById(this.itemView, R.id.messagePreviewImage);
    }

}
