/*
 * Wires TestActivity's two call views: bind looks up the wait view and the circle indicator by id
 * in the given source and casts them into the target's fields, and unbind nulls both fields.
 * ButterKnife.bind in TestActivity.onCreate drives bind, after setContentView has inflated the
 * layout.
 */
package com.brivirio.messenger.module;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.CallCircleIndicator;
import com.brivirio.messenger.module.call.RippleBackground;

public class TestActivity$$ViewBinder<T extends com.brivirio.messenger.module.TestActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is missing from the inflated layout, and the quoted text
    // names the field in that error.
    view = finder.findRequiredView(source, R.id.call_wait_view, "field 'mWaitView'");
    target.mWaitView = (RippleBackground) finder.castView(view, R.id.call_wait_view, "field 'mWaitView'");
    view = finder.findRequiredView(source, R.id.call_circle_indicator, "field 'mCallCircleIndicator'");
    target.mCallCircleIndicator = (CallCircleIndicator) finder.castView(view, R.id.call_circle_indicator, "field 'mCallCircleIndicator'");
  }

  @Override public void unbind(T target) {
    target.mWaitView = null;
    target.mCallCircleIndicator = null;
  }
}
