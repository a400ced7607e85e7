/*
 * Looks up the section header's title and count text views in an inflated header row and stores
 * them on the holder. Both are required, so a layout lacking either fails at bind time. unbind
 * sets both fields back to null.
 */
package com.brivirio.messenger.module.group;

import android.view.View;

import com.brivirio.messenger.R;

public class BubbleInfoMembersFragment$HeaderHolder$$ViewBinder<T extends com.brivirio.messenger.module.group.BubbleInfoMembersFragment.HeaderHolder> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.count, "field 'count'");
    target.count = finder.castView(view, R.id.count, "field 'count'");
  }

  @Override public void unbind(T target) {
    target.name = null;
    target.count = null;
  }
}
