/*
 * Binds the pinView view from the layout into PinActivity.mPinView, throwing through ButterKnife
 * if it is missing or not a TextView; unbind clears the field again.
 */
package com.brivirio.messenger.module.lock;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class PinActivity$$ViewBinder<T extends PinActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pinView, "field 'mPinView'");
    target.mPinView = (TextView) finder.castView(view, R.id.pinView, "field 'mPinView'");
  }

  @Override
  public void unbind(final T target) {
    target.mPinView = null;
  }
}
