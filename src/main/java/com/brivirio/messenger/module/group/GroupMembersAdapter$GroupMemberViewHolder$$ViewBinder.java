/*
 * Extends the member row binder with three optional views: the role label, the external label and
 * the theme container. It calls the parent binder first. findOptionalView yields null when a
 * layout lacks an id, which matches the @Nullable fields, so one holder can serve layouts that
 * omit these views.
 */
package com.brivirio.messenger.module.group;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class GroupMembersAdapter$GroupMemberViewHolder$$ViewBinder<T extends com.brivirio.messenger.module.group.GroupMembersAdapter.GroupMemberViewHolder> extends com.brivirio.messenger.module.bubbble.BubbleMembersAdapter$MemberViewHolder$$ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Parent fields are bound before this subclass's own fields.
    super.bind(finder, target, source);

    View view;
    view = finder.findOptionalView(source, R.id.userRole, null);
    target.userRoleView = finder.castView(view, R.id.userRole, "field 'userRoleView'");
    view = finder.findOptionalView(source, R.id.isExternal, null);
    target.isExternalLabel = finder.castView(view, R.id.isExternal, "field 'isExternalLabel'");
    view = finder.findOptionalView(source, R.id.themeContainer, null);
    target.mThemeContainer = finder.castView(view, R.id.themeContainer, "field 'mThemeContainer'");
  }

  @Override
  public void unbind(T target) {
    // Clears the parent's fields, then the three added here.
    super.unbind(target);

    target.userRoleView = null;
    target.isExternalLabel = null;
    target.mThemeContainer = null;
  }
}
