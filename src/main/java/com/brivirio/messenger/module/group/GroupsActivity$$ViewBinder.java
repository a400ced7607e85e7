/*
 * Binds GroupsActivity's single text view to mAdditionalText and clears it again on unbind. The
 * lookup is required, so a layout without the id fails at bind time.
 */
package com.brivirio.messenger.module.group;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class GroupsActivity$$ViewBinder<T extends com.brivirio.messenger.module.group.GroupsActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.groups_additional_text, "field 'mAdditionalText'");
    target.mAdditionalText = finder.castView(view, R.id.groups_additional_text, "field 'mAdditionalText'");
  }

  @Override
  public void unbind(T target) {
    target.mAdditionalText = null;
  }
}
