/*
 * ButterKnife binder for IosBetaActivity. It stores the copyable text view in the activity's field
 * and gives both that view and the share view debounced click listeners that call copyableClick
 * and share.
 */
package com.brivirio.messenger.module.beta;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class IosBetaActivity$$ViewBinder<T extends IosBetaActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A required lookup fails with this description if the layout has no view with this id.
    view = finder.findRequiredView(source, R.id.copyableText, "field 'mCopyableText' and method 'copyableClick'");
    target.mCopyableText = finder.castView(view, R.id.copyableText, "field 'mCopyableText'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.copyableClick();
      }
    });
    // The share view is only wired to a click and is not stored in a field.
    view = finder.findRequiredView(source, R.id.share, "method 'share'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.share();
      }
    });
  }

  /**
   * Only the field is cleared, and the click listeners stay on their views.
   */
  @Override public void unbind(T target) {
    target.mCopyableText = null;
  }
}
