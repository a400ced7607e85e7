/*
 * Copies a member row's views from an inflated list item into the holder's fields. The role label,
 * external label, theme container and verified icon are looked up as optional, so their fields
 * stay null when the item layout lacks them. Every other view is required, and the field's name is
 * passed for the error raised when it is absent. The verified area, the content layout and the
 * call button are used only for clicks and visibility, so they are stored as plain View without a
 * cast. unbind clears all twelve fields.
 */
package com.brivirio.messenger.module.group;

import android.view.View;

import com.brivirio.messenger.R;

public class BubbleInfoMembersFragment$BubbleInfoMemberHolder$$ViewBinder<T extends com.brivirio.messenger.module.group.BubbleInfoMembersFragment.BubbleInfoMemberHolder> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Optional lookups pass no description because a missing view is not an error here.
    view = finder.findOptionalView(source, R.id.userRole, null);
    target.userRoleView = finder.castView(view, R.id.userRole, "field 'userRoleView'");
    view = finder.findOptionalView(source, R.id.isExternal, null);
    target.isExternalLabel = finder.castView(view, R.id.isExternal, "field 'isExternalLabel'");
    view = finder.findOptionalView(source, R.id.themeContainer, null);
    target.mThemeContainer = finder.castView(view, R.id.themeContainer, "field 'mThemeContainer'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatarView'");
    target.avatarView = finder.castView(view, R.id.avatar, "field 'avatarView'");
    view = finder.findRequiredView(source, R.id.name, "field 'nameView'");
    target.nameView = finder.castView(view, R.id.name, "field 'nameView'");
    view = finder.findRequiredView(source, R.id.status, "field 'statusView'");
    target.statusView = finder.castView(view, R.id.status, "field 'statusView'");
    view = finder.findRequiredView(source, R.id.contactShortName, "field 'mContactShortNameView'");
    target.mContactShortNameView = finder.castView(view, R.id.contactShortName, "field 'mContactShortNameView'");
    // Assigned directly as a View, so no type check is made for this field.
    view = finder.findRequiredView(source, R.id.verified, "field 'verified'");
    target.verified = view;
    view = finder.findOptionalView(source, R.id.verifiedIcon, null);
    target.verifiedIcon = finder.castView(view, R.id.verifiedIcon, "field 'verifiedIcon'");
    view = finder.findRequiredView(source, R.id.contentLayout, "field 'contentLayout'");
    target.contentLayout = view;
    view = finder.findRequiredView(source, R.id.connectionStatus, "field 'onlineStatusView'");
    target.onlineStatusView = finder.castView(view, R.id.connectionStatus, "field 'onlineStatusView'");
    view = finder.findRequiredView(source, R.id.headset, "field 'headset'");
    target.headset = view;
  }

  @Override public void unbind(T target) {
    target.userRoleView = null;
    target.isExternalLabel = null;
    target.mThemeContainer = null;
    target.avatarView = null;
    target.nameView = null;
    target.statusView = null;
    target.mContactShortNameView = null;
    target.verified = null;
    target.verifiedIcon = null;
    target.contentLayout = null;
    target.onlineStatusView = null;
    target.headset = null;
  }
}
