/*
 * Common base for media message holders. It holds the image, state icon, progress, info text and
 * blackout views shared by subclasses such as MemberImageViewHolder.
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

public class MemberMediaViewHolder extends MemberMessageViewHolder {

    /**
     * All five views are nullable. Code that uses them must check for null, because a layout may
     * lack any of them.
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

    public MemberMediaViewHolder(View itemView) {
        super(itemView);
    }

}
