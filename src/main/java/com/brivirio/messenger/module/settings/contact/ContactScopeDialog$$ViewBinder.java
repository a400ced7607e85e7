/*
 * Fills the title, subtitle and three scope-option fields of ContactScopeDialog from the view
 * passed to ButterKnife.bind. Each id must exist in the layout and its view must fit the field's
 * type, or binding fails with an error naming the field. unbind sets all five fields back to null,
 * so the dialog stops holding those views.
 */
package com.brivirio.messenger.module.settings.contact;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;

public class ContactScopeDialog$$ViewBinder<T extends ContactScopeDialog> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dialogTitle, "field 'mTitle'");
    // castView converts the found view to the field's declared type; the description string
    // identifies the field if that cast fails.
    target.mTitle = finder.castView(view, R.id.dialogTitle, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.dialogSubtitle, "field 'mSubtitle'");
    target.mSubtitle = finder.castView(view, R.id.dialogSubtitle, "field 'mSubtitle'");
    view = finder.findRequiredView(source, R.id.contactScopeEach, "field 'mEach'");
    target.mEach = finder.castView(view, R.id.contactScopeEach, "field 'mEach'");
    view = finder.findRequiredView(source, R.id.contactScopeOnlyMy, "field 'mOnlyMy'");
    target.mOnlyMy = finder.castView(view, R.id.contactScopeOnlyMy, "field 'mOnlyMy'");
    view = finder.findRequiredView(source, R.id.contactScopeNobody, "field 'mNobody'");
    target.mNobody = finder.castView(view, R.id.contactScopeNobody, "field 'mNobody'");
  }

  @Override
  public void unbind(T target) {
    // After this, any use of these fields throws NullPointerException until bind runs again.
    target.mTitle = null;
    target.mSubtitle = null;
    target.mEach = null;
    target.mOnlyMy = null;
    target.mNobody = null;
  }
}
