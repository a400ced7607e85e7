/*
 * Gift sticker row holder with a text view and an image view. Both are non-nullable, required
 * bindings that must exist in its layout.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class StickerGiftViewHolder extends ChatViewHolder {

    @Bind(R.id.text)
    public TextView text;

    @Bind(R.id.image)
    public ImageView image;

    public StickerGiftViewHolder(View v) {
        super(v);
    }
}
