/*
 * Binds the single text view of a StatusAdapter.StatusHolder: the view with id statusText is found
 * in the item view, cast and stored in mTextView. unbind sets that field back to null.
 */
package com.brivirio.messenger.module.status;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

// Generated code from Butter Knife. Do not modify!
public class StatusAdapter$StatusHolder$$ViewBinder<T extends com.brivirio.messenger.module.status.StatusAdapter.StatusHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.statusText, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.statusText, "field 'mTextView'");
  }

  @Override
  public void unbind(T target) {
    target.mTextView = null;
  }
}
