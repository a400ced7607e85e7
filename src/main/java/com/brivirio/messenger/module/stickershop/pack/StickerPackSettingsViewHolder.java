/*
 * Row holder for a sticker pack settings list, showing a preview image, a name and a checkbox.
 */
package com.brivirio.messenger.module.stickershop.pack;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class StickerPackSettingsViewHolder extends RecyclerView.ViewHolder {

    @Bind(R.id.preview)
    public BrivirioImageView preview;

    @Bind(R.id.name)
    public TextView name;

    @Bind(R.id.checkbox)
    public CheckBox checkbox;

    public StickerPackSettingsViewHolder(View itemView) {
        super(itemView);

        // Fills the @Bind fields from itemView; they stay null until this runs, so it must come
        // right after super.
        ButterKnife.bind(this, itemView);
    }
}
