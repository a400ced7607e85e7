/*
 * ButterKnife binder for the root holder. It finds the optional reply area and reply divider,
 * leaving each field null when the layout lacks it, and clears both on unbind. Subclass binders
 * call this first.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class PopupChatViewHolder$$ViewBinder<T extends PopupChatViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    view = finder.findOptionalView(source, R.id.replyToArea, null);
    target.mReplyToArea = (ViewGroup) finder.castView(view, R.id.replyToArea, "field 'mReplyToArea'");
    view = finder.findOptionalView(source, R.id.replyDivider, null);
    target.mReplyDivider = view;
  }

  @Override public void unbind(T target) {

    target.mReplyToArea = null;
    target.mReplyDivider = null;
  }
}
