/*
 * Binds and clears the thumb field of an avatar row holder.
 */
package com.brivirio.messenger.module.contact.avatar;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class ContactAvatarViewHolder$$ViewBinder<T extends ContactAvatarViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This lookup is required, so a layout without the thumb view fails during binding instead of
    // leaving the field null.
    view = finder.findRequiredView(source, R.id.thumb, "field 'thumb'");
    target.thumb = (SimpleDraweeView) finder.castView(view, R.id.thumb, "field 'thumb'");
  }

  @Override public void unbind(T target) {
    target.thumb = null;
  }
}
