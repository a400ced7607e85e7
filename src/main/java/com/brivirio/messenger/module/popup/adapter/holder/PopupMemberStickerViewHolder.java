/*
 * Sticker row holder with an optional sticker image view, which is null when the row layout lacks
 * it.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class PopupMemberStickerViewHolder extends PopupMemberMessageViewHolder {

    @Nullable
    @Bind(R.id.sticker)
    public ImageView stickerView;

    public PopupMemberStickerViewHolder(View view) {
        super(view);
    }
}
