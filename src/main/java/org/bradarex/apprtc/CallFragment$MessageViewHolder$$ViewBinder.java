/*
 * Binds the view with id text in a message row to the holder's text field, failing when the row
 * lacks it or its type doesn't match; unbind clears that field.
 */
package org.bradarex.apprtc;

import android.view.View;

import butterknife.ButterKnife;

public class CallFragment$MessageViewHolder$$ViewBinder<T extends org.bradarex.apprtc.CallFragment.MessageViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, divstar.ico4a.R.id.text, "field 'text'");
    target.text = finder.castView(view, divstar.ico4a.R.id.text, "field 'text'");
  }

  @Override public void unbind(T target) {
    target.text = null;
  }
}
