/*
 * ButterKnife binder for BaseBroadcastActivity. If the layout contains the add-member view, it
 * attaches a debounced click listener that calls addMember.
 */
package com.brivirio.messenger.module.broadcast;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class BaseBroadcastActivity$$ViewBinder<T extends BaseBroadcastActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The optional lookup returns null when the layout has no such view, so layouts without an
    // add-member control still bind.
    view = finder.findOptionalView(source, R.id.addMember, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.addMember();
        }
      });
    }
  }

  /**
   * No fields are bound, so there is nothing to clear.
   */
  @Override public void unbind(T target) {
  }
}
