/*
 * Chat row holder for a sticker from another member. On top of MessageHolder's time and retry
 * views it carries optional sticker, avatar and short-name views, and each is null when the layout
 * lacks it.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;

public class MemberStickerHolder extends MessageHolder {

    @Nullable
    @Bind(R.id.sticker)
    public ImageView stickerView;

    @Nullable
    @Bind(R.id.avatar)
    public BrivirioCircleImageView mAvatarView;

    @Nullable
    @Bind(R.id.contactShortName)
    public TextView mContactShortNameView;


    public MemberStickerHolder(View itemView) {
        super(itemView);
    }

}
