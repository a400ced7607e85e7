/*
 * Binds the fragment's member list and its leave/delete button from the inflated layout into the
 * target's fields. Both views are required, so a layout lacking either one fails at bind time.
 */
package com.brivirio.messenger.module.group;

import android.view.View;

import com.brivirio.messenger.R;

public class BubbleInfoMembersFragment$$ViewBinder<T extends com.brivirio.messenger.module.group.BubbleInfoMembersFragment> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.groupLeaveDeleteButton, "field 'groupDelete'");
    target.groupDelete = finder.castView(view, R.id.groupLeaveDeleteButton, "field 'groupDelete'");
  }

  /**
   * Drops both view references so the fragment holds none after its view is torn down.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.groupDelete = null;
  }
}
