/*
 * Adds the location text view and image view to the member message bindings. Both are required, so
 * binding throws if either id is missing or belongs to the wrong view class.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MemberLocationViewHolder$$ViewBinder<T extends MemberLocationViewHolder> extends MemberMessageViewHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // Binds the attachmentInfoString id to locationTextView. The media holder binds the same id,
    // optionally, as infoStringView.
    view = finder.findRequiredView(source, R.id.attachmentInfoString, "field 'locationTextView'");
    target.locationTextView = finder.castView(view, R.id.attachmentInfoString, "field 'locationTextView'");
    view = finder.findRequiredView(source, R.id.imageView, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.imageView, "field 'imageView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.locationTextView = null;
    target.imageView = null;
  }
}
