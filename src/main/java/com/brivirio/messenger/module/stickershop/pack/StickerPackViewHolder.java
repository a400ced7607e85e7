/*
 * Row holder for a sticker pack in the shop list: preview image, title, price text, action icon
 * and a marker view for packs not yet viewed, all bound by ButterKnife from the row layout.
 */
package com.brivirio.messenger.module.stickershop.pack;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class StickerPackViewHolder extends RecyclerView.ViewHolder {

    @Bind(R.id.preview)
    public BrivirioImageView preview;

    @Bind(R.id.name)
    public TextView name;

    @Bind(R.id.price)
    public TextView price;

    @Bind(R.id.action)
    public ImageView action;

    @Bind(R.id.new_view)
    public View newView;

    public StickerPackViewHolder(View itemView) {
        super(itemView);

        // Fills the @Bind fields, which StickerPackAdapter reads on every bind.
        ButterKnife.bind(this, itemView);
    }
}
