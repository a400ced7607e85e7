/*
 * Binds the contacts screen's views to the fields of a ContactsFragment and wires two of them to
 * its invite methods. bind looks each view up in the given source, casts it where the field has a
 * narrower type, and stores it on the target. unbind nulls the same fields afterwards so the
 * fragment stops holding the views.
 */
package com.brivirio.messenger.module.contact;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class ContactsFragment$$ViewBinder<T extends ContactsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is absent from the source, and the quoted description names
    // the field in that error.
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    // castView converts the found view to the field's declared type, here RecyclerView.
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.selectAllContactsLayout, "field 'mSelectedAllLayout'");
    // Plain View fields are stored as found, with no cast.
    target.mSelectedAllLayout = view;
    view = finder.findRequiredView(source, R.id.selectAllContactsSwitch, "field 'mSelectedAllSwitch'");
    target.mSelectedAllSwitch = finder.castView(view, R.id.selectAllContactsSwitch, "field 'mSelectedAllSwitch'");
    view = finder.findRequiredView(source, R.id.selectAllContactsHint, "field 'mSelectedAllHint'");
    target.mSelectedAllHint = finder.castView(view, R.id.selectAllContactsHint, "field 'mSelectedAllHint'");
    view = finder.findRequiredView(source, R.id.indexRecycleView, "field 'mAlphabetRecyclerView'");
    target.mAlphabetRecyclerView = finder.castView(view, R.id.indexRecycleView, "field 'mAlphabetRecyclerView'");
    view = finder.findRequiredView(source, R.id.selectAllContactsTopView, "field 'mSelectAllTopView'");
    target.mSelectAllTopView = view;
    view = finder.findRequiredView(source, R.id.invite_friends_container, "field 'mInviteFrindsContainer' and method 'inviteFrindsClick'");
    target.mInviteFrindsContainer = view;
    // The debouncing listener drops repeat taps that arrive in quick succession, so one burst of
    // taps opens the invite flow once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inviteFrindsClick();
      }
    });
    view = finder.findRequiredView(source, R.id.inviteContainerFragment, "field 'mInviteContainerFragment'");
    target.mInviteContainerFragment = view;
    view = finder.findRequiredView(source, R.id.send_invites_counter, "field 'mSendInvitesCounter'");
    target.mSendInvitesCounter = finder.castView(view, R.id.send_invites_counter, "field 'mSendInvitesCounter'");
    // This view is bound only for its click listener and has no field, so unbind has nothing to
    // clear for it.
    view = finder.findRequiredView(source, R.id.send_invites, "method 'sendInvites'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendInvites();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the nine stored fields are cleared; listeners already set on the views stay attached to
    // them.
    target.mRecyclerView = null;
    target.mSelectedAllLayout = null;
    target.mSelectedAllSwitch = null;
    target.mSelectedAllHint = null;
    target.mAlphabetRecyclerView = null;
    target.mSelectAllTopView = null;
    target.mInviteFrindsContainer = null;
    target.mInviteContainerFragment = null;
    target.mSendInvitesCounter = null;
  }
}
