/*
 * Binds the optional dateDivider text view on top of the reply fields set by the ChatViewHolder
 * binder, and clears it again on unbind.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class DateDividerHolder$$ViewBinder<T extends DateDividerHolder> extends ChatViewHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findOptionalView(source, R.id.dateDivider, null);
    // Stays null when the layout has no dateDivider view.
    target.dateDivider = finder.castView(view, R.id.dateDivider, "field 'dateDivider'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.dateDivider = null;
  }
}
