/*
 * Finds the name text and avatar view of a compact group row and stores them in the holder, then
 * clears both fields on unbind.
 */
package com.brivirio.messenger.module.contact;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;

public class ContactsGroupsAdapter$GroupHolder$$ViewBinder<T extends ContactsGroupsAdapter.GroupHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Both ids are required, so a layout without groupName or groupAvatar fails at bind time with
    // the quoted field name.
    view = finder.findRequiredView(source, R.id.groupName, "field 'groupNameView'");
    target.groupNameView = (TextView) finder.castView(view, R.id.groupName, "field 'groupNameView'");
    view = finder.findRequiredView(source, R.id.groupAvatar, "field 'imageView'");
    target.imageView = (BrivirioCircleImageView) finder.castView(view, R.id.groupAvatar, "field 'imageView'");
  }

  @Override
  public void unbind(T target) {
    target.groupNameView = null;
    target.imageView = null;
  }
}
