/*
 * Binds the document row's icon and name views into the holder by id and nulls both on unbind, so
 * the holder keeps no view references once unbound. Each lookup goes through findRequiredView,
 * which fails with the quoted field description when the layout lacks the id.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class FullMediaInfoAdapter$DocumentInfoHolder$$ViewBinder<T extends FullMediaInfoAdapter.DocumentInfoHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.documentIcon, "field 'documentIcon'");
        target.documentIcon = finder.castView(view, R.id.documentIcon, "field 'documentIcon'");
        view = finder.findRequiredView(source, R.id.documentName, "field 'documentName'");
        target.documentName = finder.castView(view, R.id.documentName, "field 'documentName'");
    }

    @Override
    public void unbind(T target) {
        target.documentIcon = null;
        target.documentName = null;
    }
}
