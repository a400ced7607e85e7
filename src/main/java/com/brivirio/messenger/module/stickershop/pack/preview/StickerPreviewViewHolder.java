/*
 * Holds one sticker preview row; the constructor binds the annotated icon field from the inflated
 * item view, so icon is set as soon as the holder exists.
 */
package com.brivirio.messenger.module.stickershop.pack.preview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class StickerPreviewViewHolder extends RecyclerView.ViewHolder {

    /**
     * 스티커 미리보기 아이콘.
     */
    @Bind(R.id.emojicon_icon)
    public BrivirioImageView icon;

    public StickerPreviewViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
