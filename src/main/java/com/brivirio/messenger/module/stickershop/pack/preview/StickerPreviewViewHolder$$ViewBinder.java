/*
 * Looks up the view with id emojicon_icon in the holder's item view, casts it to BrivirioImageView
 * and stores it in the holder's icon field; unbind clears that field again. The lookup is
 * required, so a missing id fails with the quoted field name.
 */
package com.brivirio.messenger.module.stickershop.pack.preview;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class StickerPreviewViewHolder$$ViewBinder<T extends StickerPreviewViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.emojicon_icon, "field 'icon'");
        target.icon = (BrivirioImageView) finder.castView(view, R.id.emojicon_icon, "field 'icon'");
    }

    @Override public void unbind(T target) {
        target.icon = null;
    }
}
