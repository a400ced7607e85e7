/*
 * Connects DrawableResViewHolder's imageView field: bind looks up the required view with id
 * image_view in source and casts it to ImageView, and unbind sets the field back to null.
 */
package com.brivirio.messenger.module.gallery.edit.imgdraw;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class DrawableResViewHolder$$ViewBinder<T extends DrawableResViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_view, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.image_view, "field 'imageView'");
  }

  @Override
  public void unbind(T target) {
    target.imageView = null;
  }
}
