/*
 * ButterKnife binder for BroadcastCreateActivity. bind finds the name input, continue button,
 * container and inner layout by id and casts each into its activity field. It also gives the
 * continue button a debounced listener that calls onContinueClick, and unbind nulls the four
 * fields again.
 */
package com.brivirio.messenger.module.broadcast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.google.android.material.textfield.TextInputLayout;

public class BroadcastCreateActivity$$ViewBinder<T extends BroadcastCreateActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.broadcastName, "field 'mBroadcastName'");
    target.mBroadcastName = finder.castView(view, R.id.broadcastName, "field 'mBroadcastName'");
    // The same found view fills mContinueButton and receives the click listener before view is
    // reassigned to the next lookup.
    view = finder.findRequiredView(source, R.id.continueButton, "field 'mContinueButton' and method 'onContinueClick'");
    target.mContinueButton = finder.castView(view, R.id.continueButton, "field 'mContinueButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onContinueClick();
      }
    });
    // These two layouts are bound only so the activity can set their padding.
    view = finder.findRequiredView(source, R.id.broadcast_create_container, "field 'mBroadcastContainer'");
    target.mBroadcastContainer = finder.castView(view, R.id.broadcast_create_container, "field 'mBroadcastContainer'");
    view = finder.findRequiredView(source, R.id.broadcast_create_linear_layout, "field 'mBroadcastLinearLayout'");
    target.mBroadcastLinearLayout = finder.castView(view, R.id.broadcast_create_linear_layout, "field 'mBroadcastLinearLayout'");
  }

  /**
   * Clearing these fields drops the activity's references to the views, while their listeners stay
   * attached.
   */
  @Override public void unbind(T target) {
    target.mBroadcastName = null;
    target.mContinueButton = null;
    target.mBroadcastContainer = null;
    target.mBroadcastLinearLayout = null;
  }
}
