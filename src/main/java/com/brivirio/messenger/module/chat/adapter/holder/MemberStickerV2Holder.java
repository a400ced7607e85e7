/*
 * Second sticker holder for another member's messages, with the same optional sticker, avatar and
 * short-name fields as MemberStickerHolder. It is a separate MessageHolder subclass, so its rows
 * form a distinct holder type.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;

public class MemberStickerV2Holder extends MessageHolder {

    @Nullable
    @Bind(R.id.sticker)
    public ImageView stickerView;

    @Nullable
    @Bind(R.id.avatar)
    public BrivirioCircleImageView mAvatarView;

    @Nullable
    @Bind(R.id.contactShortName)
    public TextView mContactShortNameView;

    public MemberStickerV2Holder(View itemView) {
        super(itemView);
    }

}
