/*
 * Sticker row holder with its own nullable sticker and status icons. It derives from the general
 * message holder rather than the outgoing one, so it declares the status icon itself.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class MyStickerHolder extends MessageHolder {

    @Nullable
    @Bind(R.id.sticker)
    public ImageView stickerView;

    @Nullable
    @Bind(R.id.messageStatus)
    public ImageView mMessageStatusView;

    public MyStickerHolder(View v) {
        super(v);
    }

}
