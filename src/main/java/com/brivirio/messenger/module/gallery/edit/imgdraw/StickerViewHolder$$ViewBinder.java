/*
 * Connects StickerViewHolder's icon field: bind looks up the required view with id emojicon_icon
 * in source and casts it to ImageView, and unbind sets icon back to null.
 */
package com.brivirio.messenger.module.gallery.edit.imgdraw;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class StickerViewHolder$$ViewBinder<T extends StickerViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.emojicon_icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.emojicon_icon, "field 'icon'");
  }

  @Override
  public void unbind(T target) {
    target.icon = null;
  }
}
