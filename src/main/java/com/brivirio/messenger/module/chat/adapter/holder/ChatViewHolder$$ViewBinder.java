/*
 * Fills and clears the two reply-related fields of any ChatViewHolder. Both lookups are optional,
 * so a layout without a reply area or divider leaves those fields null.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ChatViewHolder$$ViewBinder<T extends ChatViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {

    View view;
    view = finder.findOptionalView(source, R.id.replyToArea, null);
    target.mReplyToArea = finder.castView(view, R.id.replyToArea, "field 'mReplyToArea'");
    view = finder.findOptionalView(source, R.id.replyDivider, null);
    target.mReplyDivider = view;
  }

  /**
   * Subclass binders call this before clearing their own fields.
   */
  @Override public void unbind(T target) {
    target.mReplyToArea = null;
    target.mReplyDivider = null;
  }
}
