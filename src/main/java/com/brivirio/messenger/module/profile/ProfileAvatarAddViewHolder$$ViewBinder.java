/*
 * ButterKnife binder that sets the add-avatar holder's image field on bind and clears it on
 * unbind.
 */
package com.brivirio.messenger.module.profile;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ProfileAvatarAddViewHolder$$ViewBinder<T extends ProfileAvatarAddViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    // A required lookup: a layout without avatarAdd makes binding throw instead of leaving the
    // field null.
    view = finder.findRequiredView(source, R.id.avatarAdd, "field 'avatarAddView'");
    target.avatarAddView = finder.castView(view, R.id.avatarAdd, "field 'avatarAddView'");
  }

  @Override public void unbind(T target) {

    target.avatarAddView = null;
  }
}
