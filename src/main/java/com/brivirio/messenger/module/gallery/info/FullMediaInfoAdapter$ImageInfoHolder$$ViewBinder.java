/*
 * Binds the thumb view into the holder's imageThumb field as a Fresco SimpleDraweeView and clears
 * it again on unbind.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class FullMediaInfoAdapter$ImageInfoHolder$$ViewBinder<T extends FullMediaInfoAdapter.ImageInfoHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The id is thumb while the field is imageThumb; the description string uses the field
        // name.
        view = finder.findRequiredView(source, R.id.thumb, "field 'imageThumb'");
        target.imageThumb = finder
                .castView(view, R.id.thumb, "field 'imageThumb'");
    }

    @Override
    public void unbind(T target) {
        target.imageThumb = null;
    }
}
