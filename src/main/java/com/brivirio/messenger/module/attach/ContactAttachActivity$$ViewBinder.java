/*
 * Connects ContactAttachActivity's avatar, name and contacts container fields to their views by id
 * when ButterKnife.bind runs on the activity, and clears those fields again on unbind.
 */
package com.brivirio.messenger.module.attach;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ContactAttachActivity$$ViewBinder<T extends com.brivirio.messenger.module.attach.ContactAttachActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, quoting the field description, when the id is absent from the
    // layout, instead of leaving the field null.
    view = finder.findRequiredView(source, R.id.avatar, "field 'mAvatar'");
    target.mAvatar = finder.castView(view, R.id.avatar, "field 'mAvatar'");
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.contacts, "field 'mContactsView'");
    target.mContactsView = finder.castView(view, R.id.contacts, "field 'mContactsView'");
  }

  /**
   * Nulling the fields releases the activity's references to the views.
   */
  @Override public void unbind(T target) {
    target.mAvatar = null;
    target.mName = null;
    target.mContactsView = null;
  }
}
