/*
 * Binds ProfileEditActivity's view fields to the views of its layout, wires two click handlers,
 * and clears the fields again. bind looks up each view by id in the given source through the
 * Finder, casts it to the field's type and stores it on the target. The profile image and the
 * add-avatar view also get debouncing click listeners that call the activity's handlers. unbind
 * nulls every field that bind set.
 */
package com.brivirio.messenger.module.profile;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

/**
 * Binds to any subclass of ProfileEditActivity, since T only has to extend it.
 */
public class ProfileEditActivity$$ViewBinder<T extends com.brivirio.messenger.module.profile.ProfileEditActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. findRequiredView throws when an id is absent, and the
    // quoted description names the field, and the method where one is bound, that needed the view.
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mNameView'");
    target.mNameView = finder.castView(view, R.id.name, "field 'mNameView'");
    view = finder.findRequiredView(source, R.id.phoneNumber, "field 'mPhoneNumberView'");
    target.mPhoneNumberView = finder.castView(view, R.id.phoneNumber, "field 'mPhoneNumberView'");
    view = finder.findRequiredView(source, R.id.email, "field 'mEmailView'");
    target.mEmailView = finder.castView(view, R.id.email, "field 'mEmailView'");
    view = finder.findRequiredView(source, R.id.daySpinner, "field 'mDaySpinner'");
    target.mDaySpinner = finder.castView(view, R.id.daySpinner, "field 'mDaySpinner'");
    view = finder.findRequiredView(source, R.id.monthSpinner, "field 'mMonthSpinner'");
    target.mMonthSpinner = finder.castView(view, R.id.monthSpinner, "field 'mMonthSpinner'");
    view = finder.findRequiredView(source, R.id.yearSpinner, "field 'mYearSpinner'");
    target.mYearSpinner = finder.castView(view, R.id.yearSpinner, "field 'mYearSpinner'");
    // The profile image is both stored and made clickable, so a tap runs onProfileAddButtonClick.
    // DebouncingOnClickListener ignores clicks that arrive before the previous click has been
    // handled.
    view = finder.findRequiredView(source, R.id.profileImage, "field 'mProfileImage' and method 'onProfileAddButtonClick'");
    target.mProfileImage = finder.castView(view, R.id.profileImage, "field 'mProfileImage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onProfileAddButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.imageProgressBar, "field 'mImageProgressBar'");
    target.mImageProgressBar = finder.castView(view, R.id.imageProgressBar, "field 'mImageProgressBar'");
    view = finder.findRequiredView(source, R.id.blurView, "field 'mBlurView'");
    target.mBlurView = finder.castView(view, R.id.blurView, "field 'mBlurView'");
    view = finder.findRequiredView(source, R.id.birthDayCheckBox, "field 'mBirthdayCheckBox'");
    target.mBirthdayCheckBox = finder.castView(view, R.id.birthDayCheckBox, "field 'mBirthdayCheckBox'");
    // The spinner container and the add-avatar view are declared as plain View, so they are stored
    // without a cast.
    view = finder.findRequiredView(source, R.id.birthDaySpinnerContainer, "field 'mSpinnersContainer'");
    target.mSpinnersContainer = view;
    view = finder.findRequiredView(source, R.id.avatarsRecyclerView, "field 'mAvatarsRecyclerView'");
    target.mAvatarsRecyclerView = finder.castView(view, R.id.avatarsRecyclerView, "field 'mAvatarsRecyclerView'");
    view = finder.findRequiredView(source, R.id.intervalButton, "field 'mIntervalButton'");
    target.mIntervalButton = finder.castView(view, R.id.intervalButton, "field 'mIntervalButton'");
    view = finder.findRequiredView(source, R.id.avatarAdd, "field 'mAvatarAdd' and method 'onAvatarAddClick'");
    target.mAvatarAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onAvatarAddClick();
      }
    });
  }

  /**
   * Only the fields are nulled. The click listeners set in bind stay attached to their views.
   */
  @Override
  public void unbind(T target) {
    target.mNameView = null;
    target.mPhoneNumberView = null;
    target.mEmailView = null;
    target.mDaySpinner = null;
    target.mMonthSpinner = null;
    target.mYearSpinner = null;
    target.mProfileImage = null;
    target.mImageProgressBar = null;
    target.mBlurView = null;
    target.mBirthdayCheckBox = null;
    target.mSpinnersContainer = null;
    target.mAvatarsRecyclerView = null;
    target.mIntervalButton = null;
    target.mAvatarAdd = null;
  }
}
