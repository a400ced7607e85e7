/*
 * Connects ContactAttachInfoActivity's avatar, name and contacts container fields and its three
 * button fields to views by id. It also routes clicks on the add-contact and send-message buttons
 * to the activity's handler methods. unbind clears every field it set but leaves the click
 * listeners in place on the views.
 */
package com.brivirio.messenger.module.attach;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class ContactAttachInfoActivity$$ViewBinder<T extends com.brivirio.messenger.module.attach.ContactAttachInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.avatar, "field 'mAvatar'");
    target.mAvatar = finder.castView(view, R.id.avatar, "field 'mAvatar'");
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.contacts, "field 'mContactsView'");
    target.mContactsView = finder.castView(view, R.id.contacts, "field 'mContactsView'");
    // The description names both the field and the method, so a missing view is reported against
    // both.
    view = finder.findRequiredView(source, R.id.addContactButton, "field 'mAddContactButton' and method 'onAddContactClick'");
    target.mAddContactButton = finder.castView(view, R.id.addContactButton, "field 'mAddContactButton'");
    // ButterKnife's debouncing listener collapses rapid repeated clicks into a single handler
    // call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAddContactClick();
      }
    });
    // bind runs in onCreate before displayContact, so the listener that displayContact later sets
    // on this button replaces this one.
    view = finder.findRequiredView(source, R.id.sendMessageButton, "field 'mSendMessageButton' and method 'onSendMessageClick'");
    target.mSendMessageButton = finder.castView(view, R.id.sendMessageButton, "field 'mSendMessageButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSendMessageClick();
      }
    });
    // The invite button is bound only as a field; its click handling is set in the activity's
    // displayContact.
    view = finder.findRequiredView(source, R.id.inviteContactButton, "field 'mInviteContactButton'");
    target.mInviteContactButton = finder.castView(view, R.id.inviteContactButton, "field 'mInviteContactButton'");
  }

  /**
   * Nulling the fields releases the activity's references to the views.
   */
  @Override public void unbind(T target) {
    target.mAvatar = null;
    target.mName = null;
    target.mContactsView = null;
    target.mAddContactButton = null;
    target.mSendMessageButton = null;
    target.mInviteContactButton = null;
  }
}
