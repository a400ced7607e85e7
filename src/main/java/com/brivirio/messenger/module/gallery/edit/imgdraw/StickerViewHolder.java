/*
 * Holds one sticker cell of the picker grid. The constructor binds icon from the inflated item
 * view, so ImageDrawAdapter can load the sticker image into it.
 */
package com.brivirio.messenger.module.gallery.edit.imgdraw;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class StickerViewHolder extends RecyclerView.ViewHolder {
    @Bind(R.id.emojicon_icon)
    public ImageView icon;

    public StickerViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
