/*
 * Binds the banner image view of FeaturedStickerPackFragment. bind looks up the required view with
 * id image, casts it into mImageView, and fails if it is missing. unbind clears the field so the
 * fragment no longer holds the view.
 */
package com.brivirio.messenger.module.stickershop;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class FeaturedStickerPackFragment$$ViewBinder<T extends FeaturedStickerPackFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.image, "field 'mImageView'");
        target.mImageView = (BrivirioImageView) finder.castView(view, R.id.image, "field 'mImageView'");
    }

    @Override
    public void unbind(T target) {
        target.mImageView = null;
    }
}
