/*
 * Chat row holder for a message from another member, exposing three optional header views and,
 * through UrlPreviewable, the views of a link preview. The preview container, URL, title and image
 * are not stored: each getter looks its id up in itemView on every call and returns null if the
 * row layout lacks it.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.module.chat.UrlPreviewable;
import com.facebook.drawee.view.SimpleDraweeView;

public class MemberMessageViewHolder extends BaseMessageHolder implements UrlPreviewable {

    @Nullable
    @Bind(R.id.avatar)
    public BrivirioCircleImageView mAvatarView;

    @Nullable
    @Bind(R.id.contactShortName)
    public TextView mContactShortNameView;

    @Nullable
    @Bind(R.id.userName)
    public TextView mUserName;

    public MemberMessageViewHolder(View itemView) {
        super(itemView);
        // The short-name view is optional, so the black shadow (radius 3, offset 1 right and 1
        // down) is only applied when the layout has it.
        if (mContactShortNameView != null)
            mContactShortNameView.setShadowLayer(3, 1, 1, Color.BLACK);

    }

    @Override
    public ViewGroup getContainer() {
        return ButterKnife.findById(itemView, R.id.messagePreviewContainer);
    }

    @Override
    public TextView getUrlView() {
        return ButterKnife.findById(itemView, R.id.messagePreviewUrl);
    }

    @Override
    public TextView getTitleView() {
        return ButterKnife.findById(itemView, R.id.messagePreviewTitle);
    }

    @Override
    public SimpleDraweeView getImageView() {
        return ButterKnife.findById(itemView, R.id.messagePreviewImage);
    }
}
