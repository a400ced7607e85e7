/*
 * Copies the views of a contact card layout into the five view fields of a ContactHolder, and
 * clears them again on unbind.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BusinessV2MediaInfoFragment$ContactHolder$$ViewBinder<T extends BusinessV2MediaInfoFragment.ContactHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Each lookup is required, so the layout must contain all five ids; only the phone and email
    // views are cast to TextView, and the other three stay plain views.
    View view;
    view = finder.findRequiredView(source, R.id.phone, "field 'mPhone'");
    target.mPhone = finder.castView(view, R.id.phone, "field 'mPhone'");
    view = finder.findRequiredView(source, R.id.email, "field 'mEmail'");
    target.mEmail = finder.castView(view, R.id.email, "field 'mEmail'");
    view = finder.findRequiredView(source, R.id.copy, "field 'mCopy'");
    target.mCopy = view;
    view = finder.findRequiredView(source, R.id.call, "field 'mCall'");
    target.mCall = view;
    view = finder.findRequiredView(source, R.id.emailIcon, "field 'mEmailIcon'");
    target.mEmailIcon = view;
  }

  /**
   * Nulls every bound field so the holder no longer references the layout's views.
   */
  @Override
  public void unbind(T target) {
    target.mPhone = null;
    target.mEmail = null;
    target.mCopy = null;
    target.mCall = null;
    target.mEmailIcon = null;
  }
}
