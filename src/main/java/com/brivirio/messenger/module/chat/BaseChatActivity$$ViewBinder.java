/*
 * Connects the chat layout to a BaseChatActivity instance. bind looks up the clamp menu, the audio
 * record menu and the reply-to container by id and stores them in the target's fields. It also
 * wires the reply close button to clearReplyToMessage through a debouncing click listener, which
 * ignores rapid repeat clicks. unbind nulls the three fields but leaves the close button's
 * listener attached.
 */
package com.brivirio.messenger.module.chat;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class BaseChatActivity$$ViewBinder<T extends BaseChatActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent from the layout, so
    // a layout without any of these views cannot be bound.
    view = finder.findRequiredView(source, R.id.clampMenu, "field 'mClampMenu'");
    target.mClampMenu = view;
    view = finder.findRequiredView(source, R.id.audioRecordMenu, "field 'mAudioRecordMenu'");
    target.mAudioRecordMenu = view;
    view = finder.findRequiredView(source, R.id.layout_activity_reply_to, "field 'mActivityReplyTo'");
    target.mActivityReplyTo = finder.castView(view, R.id.layout_activity_reply_to, "field 'mActivityReplyTo'");
    view = finder.findRequiredView(source, R.id.replyClose, "method 'clearReplyToMessage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearReplyToMessage();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mClampMenu = null;
    target.mAudioRecordMenu = null;
    target.mActivityReplyTo = null;
  }
}
