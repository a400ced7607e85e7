/*
 * Base holder for media message rows; all of its views are optional bindings. The video holder
 * extends it with a length label and exposes the image view for transitions.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyMediaViewHolder extends MyMessageViewHolder {

    /**
     * Every field in this class is nullable because the inflated layout may lack the id. Callers
     * must check for null before using any of them.
     */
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

    public MyMediaViewHolder(View v) {
        super(v);
    }

}
