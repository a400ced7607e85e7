/*
 * Binds the group-creation screen's views to the fields of GroupCreateActivity and routes clicks
 * to its handlers. bind() looks up each view in the given source, casts it and stores it on the
 * target. Three of the views also get click listeners that call onGroupImageClick, onContinueClick
 * and onGroupImageAddButtonClick. unbind() clears the same eight fields again.
 */
package com.brivirio.messenger.module.group;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class GroupCreateActivity$$ViewBinder<T extends com.brivirio.messenger.module.group.GroupCreateActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is used in the error raised when the layout lacks this id, so a
    // renamed or removed view fails at bind time rather than later.
    view = finder.findRequiredView(source, R.id.groupImage, "field 'mGroupImage' and method 'onGroupImageClick'");
    target.mGroupImage = finder.castView(view, R.id.groupImage, "field 'mGroupImage'");
    // DebouncingOnClickListener ignores clicks that arrive right after an accepted one, so a
    // double tap does not open the image picker twice.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View clickedView
      ) {
        target.onGroupImageClick();
      }
    });
    view = finder.findRequiredView(source, R.id.groupName, "field 'mGroupName'");
    target.mGroupName = finder.castView(view, R.id.groupName, "field 'mGroupName'");
    view = finder.findRequiredView(source, R.id.continueButton, "field 'mContinueButton' and method 'onContinueClick'");
    target.mContinueButton = finder.castView(view, R.id.continueButton, "field 'mContinueButton'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View clickedView
      ) {
        target.onContinueClick();
      }
    });
    view = finder.findRequiredView(source, R.id.imageProgressBar, "field 'mImageProgressBar'");
    target.mImageProgressBar = finder.castView(view, R.id.imageProgressBar, "field 'mImageProgressBar'");
    view = finder.findRequiredView(source, R.id.group_create_container, "field 'mGroupContainer'");
    target.mGroupContainer = finder.castView(view, R.id.group_create_container, "field 'mGroupContainer'");
    view = finder.findRequiredView(source, R.id.group_create_linear_layout, "field 'mGroupCreateLinearLayout'");
    target.mGroupCreateLinearLayout = finder.castView(view, R.id.group_create_linear_layout, "field 'mGroupCreateLinearLayout'");
    view = finder.findRequiredView(source, R.id.groupImageAddButton, "field 'mGroupImageAddButton' and method 'onGroupImageAddButtonClick'");
    // The field is typed as a plain View, so the found view is stored without castView.
    target.mGroupImageAddButton = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View clickedView
      ) {
        target.onGroupImageAddButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.disableStickers, "field 'mDisableStickersCheckBox'");
    target.mDisableStickersCheckBox = finder.castView(view, R.id.disableStickers, "field 'mDisableStickersCheckBox'");
  }

  @Override
  public void unbind(T target) {
    // Nulling every bound field after the view hierarchy is gone keeps the target from holding
    // references to old views.
    target.mGroupImage = null;
    target.mGroupName = null;
    target.mContinueButton = null;
    target.mImageProgressBar = null;
    target.mGroupContainer = null;
    target.mGroupCreateLinearLayout = null;
    target.mGroupImageAddButton = null;
    target.mDisableStickersCheckBox = null;
  }
}
