/*
 * Binds the five bottom navigation views of a BottomMenuHelper. bind looks up each required view
 * by id through the ButterKnife Finder and assigns it to the matching field, and unbind sets all
 * five fields back to null.
 */
package com.brivirio.messenger.common.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BottomMenuHelper$$ViewBinder<T extends BottomMenuHelper> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, naming the quoted field, when the id is missing from the source
    // layout.
    view = finder.findRequiredView(source, R.id.ibNavSetting, "field 'mSettingButton'");
    target.mSettingButton = view;
    view = finder.findRequiredView(source, R.id.ibNavHome, "field 'mHomeButton'");
    // Fields typed as View take the view directly. Typed fields go through castView, so a type
    // mismatch is reported against the named field.
    target.mHomeButton = finder.castView(view, R.id.ibNavHome, "field 'mHomeButton'");
    view = finder.findRequiredView(source, R.id.ibNavSearch, "field 'mSearchButton'");
    target.mSearchButton = view;
    view = finder.findRequiredView(source, R.id.ibNavCenterButton, "field 'mCenterButton'");
    target.mCenterButton = finder.castView(view, R.id.ibNavCenterButton, "field 'mCenterButton'");
    view = finder.findRequiredView(source, R.id.ibNavContacts, "field 'mContactsButton'");
    target.mContactsButton = finder.castView(view, R.id.ibNavContacts, "field 'mContactsButton'");
  }

  @Override public void unbind(T target) {
    target.mSettingButton = null;
    target.mHomeButton = null;
    target.mSearchButton = null;
    target.mCenterButton = null;
    target.mContactsButton = null;
  }
}
