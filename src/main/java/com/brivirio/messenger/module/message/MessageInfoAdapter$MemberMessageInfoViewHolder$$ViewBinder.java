/*
 * Fills the three member-row fields of a group or broadcast message-info holder (avatar image,
 * short-name text, display-name text) from its item view, on top of the status fields the parent
 * binder sets. Unbind reverses this, first letting the parent null its fields and then nulling
 * these three.
 */
package com.brivirio.messenger.module.message;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;

public class MessageInfoAdapter$MemberMessageInfoViewHolder$$ViewBinder<T extends MessageInfoAdapter.MemberMessageInfoViewHolder> extends MessageInfoAdapter$MessageInfoViewHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    // The parent must bind first so the shared status fields are set before the member fields.
    // Each lookup fails with the quoted field name if the layout lacks that id.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatarView'");
    target.avatarView = (BrivirioCircleImageView) finder.castView(view, R.id.avatar, "field 'avatarView'");
    view = finder.findRequiredView(source, R.id.contactShortName, "field 'shortNameView'");
    target.shortNameView = (TextView) finder.castView(view, R.id.contactShortName, "field 'shortNameView'");
    view = finder.findRequiredView(source, R.id.name, "field 'nameView'");
    target.nameView = (TextView) finder.castView(view, R.id.name, "field 'nameView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.avatarView = null;
    target.shortNameView = null;
    target.nameView = null;
  }
}
