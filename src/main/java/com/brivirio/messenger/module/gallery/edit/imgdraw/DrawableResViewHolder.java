/*
 * Holds one cell of the mask grid. The constructor binds imageView from the inflated item view, so
 * it is ready before ImageDrawAdapter sets an image.
 */
package com.brivirio.messenger.module.gallery.edit.imgdraw;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class DrawableResViewHolder extends RecyclerView.ViewHolder {
    @Bind(R.id.image_view)
    public ImageView imageView;

    public DrawableResViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
