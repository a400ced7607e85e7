/*
 * Fills a business-style group row holder: bind finds each required view by id in the source,
 * casts it and stores it in the holder's field, and unbind clears those fields again. The holder
 * must be bound before its fields are read.
 */
package com.brivirio.messenger.module.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;

public class ContactsGroupsAdapter$GroupBusinessHolder$$ViewBinder<T extends ContactsGroupsAdapter.GroupBusinessHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name if the id is missing from the layout, and
    // castView fails if the view has another type, so the row layout must contain all four ids.
    view = finder.findRequiredView(source, R.id.groupName, "field 'groupNameView'");
    target.groupNameView = (TextView) finder.castView(view, R.id.groupName, "field 'groupNameView'");
    view = finder.findRequiredView(source, R.id.groupCreated, "field 'groupCreatedView'");
    target.groupCreatedView = (TextView) finder.castView(view, R.id.groupCreated, "field 'groupCreatedView'");
    view = finder.findRequiredView(source, R.id.groupAvatar, "field 'imageView'");
    target.imageView = (BrivirioCircleImageView) finder.castView(view, R.id.groupAvatar, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.groupPlaceHolder, "field 'mPlaceHolder'");
    target.mPlaceHolder = (ImageView) finder.castView(view, R.id.groupPlaceHolder, "field 'mPlaceHolder'");
  }

  @Override
  public void unbind(T target) {
    // After unbind the holder keeps no view references, so reading its fields before the next bind
    // gives null.
    target.groupNameView = null;
    target.groupCreatedView = null;
    target.imageView = null;
    target.mPlaceHolder = null;
  }
}
