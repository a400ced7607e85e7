/*
 * Wires a thumbnail view holder to its layout. bind looks up the thumbnail image, the check mark
 * and the blackout overlay by id and stores them in the holder's fields, and unbind nulls those
 * fields again.
 */
package com.brivirio.messenger.module.gallery;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class ThumbAdapter$GalleryViewHolder$$ViewBinder<T extends ThumbAdapter.GalleryViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is missing from the
    // layout.
    view = finder.findRequiredView(source, R.id.thumb, "field 'mThumbView'");
    target.mThumbView = (SimpleDraweeView) finder.castView(view, R.id.thumb, "field 'mThumbView'");
    view = finder.findRequiredView(source, R.id.check, "field 'checkView'");
    target.checkView = view;
    view = finder.findRequiredView(source, R.id.blackout, "field 'blackoutView'");
    target.blackoutView = view;
  }

  @Override public void unbind(T target) {
    target.mThumbView = null;
    target.checkView = null;
    target.blackoutView = null;
  }
}
