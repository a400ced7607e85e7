/*
 * Adds two required views, the attachmentGif text view and the bgOverlayContainer view, to the
 * media bindings made by the MemberMediaViewHolder binder, and clears them on unbind.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MemberImageViewHolder$$ViewBinder<T extends MemberImageViewHolder> extends MemberMediaViewHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // Both lookups are required, so every image layout must include these ids even though the
    // parent's media views are optional.
    view = finder.findRequiredView(source, R.id.attachmentGif, "field 'attachmentGif'");
    target.attachmentGif = finder.castView(view, R.id.attachmentGif, "field 'attachmentGif'");
    view = finder.findRequiredView(source, R.id.bgOverlayContainer, "field 'mBgOverlayContainer'");
    target.mBgOverlayContainer = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.attachmentGif = null;
    target.mBgOverlayContainer = null;
  }
}
