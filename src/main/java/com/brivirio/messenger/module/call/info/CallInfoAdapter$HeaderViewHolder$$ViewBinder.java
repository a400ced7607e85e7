/*
 * Connects a CallInfoAdapter heading row's name text: bind finds it by id in the row and stores it
 * on the holder, and unbind sets it back to null.
 */
package com.brivirio.messenger.module.call.info;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class CallInfoAdapter$HeaderViewHolder$$ViewBinder<T extends CallInfoAdapter.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
  }

  @Override
  public void unbind(T target) {
    target.name = null;
  }
}
