/*
 * Binds the layout's title view into ChatDebugActivity's mTitle field when ButterKnife binds the
 * activity, and clears that field again on unbind.
 */
package com.brivirio.messenger.module.chat;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ChatDebugActivity$$ViewBinder<T extends ChatDebugActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the layout has no view with this id, naming mTitle in the error.
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (TextView) finder.castView(view, R.id.title, "field 'mTitle'");
  }

  @Override
  public void unbind(T target) {
    target.mTitle = null;
  }
}
