/*
 * Fills a StickerPackSettingsViewHolder's preview, name and checkbox fields from views found by id
 * under the source, casting each to its field's type; findRequiredView fails with the given field
 * description when an id is missing. unbind clears the three references.
 */
package com.brivirio.messenger.module.stickershop.pack;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class StickerPackSettingsViewHolder$$ViewBinder<T extends StickerPackSettingsViewHolder>
    implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.preview, "field 'preview'");
    target.preview = finder.castView(view, R.id.preview, "field 'preview'");
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.checkbox, "field 'checkbox'");
    target.checkbox = finder.castView(view, R.id.checkbox, "field 'checkbox'");
  }

  @Override
  public void unbind(T target) {
    target.preview = null;
    target.name = null;
    target.checkbox = null;
  }
}
