/*
 * Binds UpdateActivity's message label and its yes and no buttons by id, failing if a view is
 * missing, and unbind clears the three fields.
 */
package com.brivirio.messenger.module.update;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class UpdateActivity$$ViewBinder<T extends UpdateActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.messageLabel, "field 'messageLabel'");
    target.messageLabel = finder.castView(view, R.id.messageLabel, "field 'messageLabel'");
    view = finder.findRequiredView(source, R.id.buttonYes, "field 'buttonYes'");
    target.buttonYes = finder.castView(view, R.id.buttonYes, "field 'buttonYes'");
    view = finder.findRequiredView(source, R.id.buttonNo, "field 'buttonNo'");
    target.buttonNo = finder.castView(view, R.id.buttonNo, "field 'buttonNo'");
  }

  /**
   * Click listeners are attached and removed by the activity itself, not here.
   */
  @Override public void unbind(T target) {
    target.messageLabel = null;
    target.buttonYes = null;
    target.buttonNo = null;
  }
}
