/*
 * Connects SignInProfileFragment to its inflated layout. bind looks up each required view by id in
 * the source and stores it in the matching protected field of the target, and hooks three of those
 * views to the fragment's click handlers; unbind clears the same fields. The fields are only
 * usable between bind and unbind, and the fragment calls ButterKnife.bind from onCreateView right
 * after inflating its layout.
 */
package com.brivirio.messenger.module.signin;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class SignInProfileFragment$$ViewBinder<T extends SignInProfileFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error quoting the description string when the id is absent,
    // so a layout missing any of these ids breaks binding rather than leaving a null field.
    view = finder.findRequiredView(source, R.id.profileName, "field 'mProfileName'");
    // castView narrows the found View to the field's declared type; fields typed as plain View,
    // such as the continue button, are assigned directly.
    target.mProfileName = finder.castView(view, R.id.profileName, "field 'mProfileName'");
    view = finder.findRequiredView(source, R.id.continueButton, "field 'mContinueButton' and method 'onContinueClick'");
    target.mContinueButton = view;
    // The debouncing listener collapses rapid repeated taps into a single handler call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onContinueClick();
      }
    });
    view = finder.findRequiredView(source, R.id.daySpinner, "field 'mDaySpinner'");
    target.mDaySpinner = finder.castView(view, R.id.daySpinner, "field 'mDaySpinner'");
    view = finder.findRequiredView(source, R.id.monthSpinner, "field 'mMonthSpinner'");
    target.mMonthSpinner = finder.castView(view, R.id.monthSpinner, "field 'mMonthSpinner'");
    view = finder.findRequiredView(source, R.id.yearSpinner, "field 'mYearSpinner'");
    target.mYearSpinner = finder.castView(view, R.id.yearSpinner, "field 'mYearSpinner'");
    view = finder.findRequiredView(source, R.id.profileImage, "field 'mProfileImage' and method 'onProfileImageClick'");
    target.mProfileImage = finder.castView(view, R.id.profileImage, "field 'mProfileImage'");
    // Both the image and the add button end up in the fragment's selectImageIfHasPermission.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onProfileImageClick();
      }
    });
    view = finder.findRequiredView(source, R.id.imageProgressBar, "field 'mImageProgressBar'");
    target.mImageProgressBar = finder.castView(view, R.id.imageProgressBar, "field 'mImageProgressBar'");
    view = finder.findRequiredView(source, R.id.profileImageAddButton, "field 'mProfileImageAddButton' and method 'onProfileAddButtonClick'");
    target.mProfileImageAddButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onProfileAddButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.birthDayCheckBox, "field 'mBirthDayCheck'");
    target.mBirthDayCheck = finder.castView(view, R.id.birthDayCheckBox, "field 'mBirthDayCheck'");
    view = finder.findRequiredView(source, R.id.birthDayLabel, "field 'mBirthDayLabel'");
    target.mBirthDayLabel = view;
    view = finder.findRequiredView(source, R.id.birthDaySpinners, "field 'mBirthDaySpinners'");
    target.mBirthDaySpinners = finder.castView(view, R.id.birthDaySpinners, "field 'mBirthDaySpinners'");
  }

  /**
   * Nulls the same eleven fields that bind set, so the fragment keeps no references into a
   * destroyed layout.
   */
  @Override public void unbind(T target) {
    target.mProfileName = null;
    target.mContinueButton = null;
    target.mDaySpinner = null;
    target.mMonthSpinner = null;
    target.mYearSpinner = null;
    target.mProfileImage = null;
    target.mImageProgressBar = null;
    target.mProfileImageAddButton = null;
    target.mBirthDayCheck = null;
    target.mBirthDayLabel = null;
    target.mBirthDaySpinners = null;
  }
}
