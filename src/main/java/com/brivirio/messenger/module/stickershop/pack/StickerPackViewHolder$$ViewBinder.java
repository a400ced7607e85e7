/*
 * Fills a StickerPackViewHolder's preview, name, price, action and newView fields from views found
 * by id under the source. Each lookup is required, so a layout missing one of these ids fails with
 * the field description given. newView is assigned without a cast because its field is a plain
 * View. unbind sets all five fields back to null.
 */
package com.brivirio.messenger.module.stickershop.pack;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class StickerPackViewHolder$$ViewBinder<T extends com.brivirio.messenger.module.stickershop.pack.StickerPackViewHolder>
    implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.preview, "field 'preview'");
    target.preview = finder.castView(view, R.id.preview, "field 'preview'");
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.price, "field 'price'");
    target.price = finder.castView(view, R.id.price, "field 'price'");
    view = finder.findRequiredView(source, R.id.action, "field 'action'");
    target.action = finder.castView(view, R.id.action, "field 'action'");
    view = finder.findRequiredView(source, R.id.new_view, "field 'newView'");
    target.newView = view;
  }

  @Override
  public void unbind(T target) {
    target.preview = null;
    target.name = null;
    target.price = null;
    target.action = null;
    target.newView = null;
  }
}
