/*
 * Fills a SelectedThumbViewHolder's thumb and check fields from views found in the source, and
 * unbind sets both back to null.
 */
package com.brivirio.messenger.module.gallery.edit;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class SelectedThumbAdapter$SelectedThumbViewHolder$$ViewBinder<T extends SelectedThumbAdapter.SelectedThumbViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when an id is missing from the layout, and castView fails when the
    // thumb view is not a SimpleDraweeView.
    view = finder.findRequiredView(source, R.id.thumb, "field 'mThumbView'");
    target.mThumbView = (SimpleDraweeView) finder.castView(view, R.id.thumb, "field 'mThumbView'");
    view = finder.findRequiredView(source, R.id.check, "field 'checkView'");
    target.checkView = view;
  }

  @Override public void unbind(T target) {
    target.mThumbView = null;
    target.checkView = null;
  }
}
