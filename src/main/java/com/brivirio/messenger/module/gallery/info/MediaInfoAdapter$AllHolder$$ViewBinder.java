/*
 * Wires the all_text view from a row's layout into an AllHolder's text field, and sets that field
 * back to null on unbind.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MediaInfoAdapter$AllHolder$$ViewBinder<T extends MediaInfoAdapter.AllHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the layout lacks this id, and the quoted field description goes
    // into that error message.
    view = finder.findRequiredView(source, R.id.all_text, "field 'text'");
    target.text = finder.castView(view, R.id.all_text, "field 'text'");
  }

  @Override public void unbind(T target) {
    target.text = null;
  }
}
