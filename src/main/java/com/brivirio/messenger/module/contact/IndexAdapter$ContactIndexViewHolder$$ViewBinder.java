/*
 * Finds the required button in the index row's view and stores it in the holder, then clears the
 * field on unbind.
 */
package com.brivirio.messenger.module.contact;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class IndexAdapter$ContactIndexViewHolder$$ViewBinder<T extends IndexAdapter.ContactIndexViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button, "field 'button'");
    target.button = (Button) finder.castView(view, R.id.button, "field 'button'");
  }

  @Override
  public void unbind(T target) {
    target.button = null;
  }
}
