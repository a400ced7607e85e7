/*
 * Adds a required lookup for the GIF label to the media binder, so an image row layout without
 * attachmentGif fails binding. unbind clears the label after the parent binder has nulled its own
 * fields.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class PopupMemberImageMessageViewHolder$$ViewBinder<T extends PopupMemberImageMessageViewHolder> extends PopupMemberMediaViewHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.attachmentGif, "field 'attachmentGif'");
    target.attachmentGif = (TextView) finder.castView(view, R.id.attachmentGif, "field 'attachmentGif'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.attachmentGif = null;
  }
}
