/*
 * Holds the image and check views of one filter preview cell. The constructor has ButterKnife fill
 * both public fields from itemView, which fails if either id is missing or the image is not a
 * BrivirioImageView.
 */
package com.brivirio.messenger.module.gallery.edit.filter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class FilterViewHolder extends RecyclerView.ViewHolder {
    @Bind(R.id.image)
    public BrivirioImageView image;
    @Bind(R.id.check)
    public View check;

    public FilterViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
