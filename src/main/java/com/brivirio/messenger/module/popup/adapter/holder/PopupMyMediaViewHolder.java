/*
 * Extends the message holder with optional media views that its ButterKnife binder looks up by id
 * and may leave null.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.facebook.drawee.view.SimpleDraweeView;

public class PopupMyMediaViewHolder extends PopupMyMessageViewHolder {

    @Nullable
    @Bind(R.id.imageView)
    public SimpleDraweeView imageView;

    @Nullable
    @Bind(R.id.stateIcon)
    public ImageView stateIconView;

    @Nullable
    @Bind(R.id.progressView)
    public LoadingProgressViewV2 progressView;

    @Nullable
    @Bind(R.id.attachmentInfoString)
    public TextView infoStringView;

    @Nullable
    @Bind(R.id.blackout)
    public View blackout;

    public PopupMyMediaViewHolder(View itemView) {
        super(itemView);
    }

}
