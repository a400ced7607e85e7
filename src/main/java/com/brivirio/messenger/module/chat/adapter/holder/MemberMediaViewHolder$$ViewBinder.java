/*
 * Binds the shared media views (image, state icon, progress, info text and blackout) on top of the
 * member message bindings, and clears them in the same order on unbind. Every lookup here is
 * optional, so a layout may omit any of them. Subclass binders such as the image binder add their
 * required views afterwards.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MemberMediaViewHolder$$ViewBinder<T extends MemberMediaViewHolder> extends MemberMessageViewHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findOptionalView(source, R.id.imageView, null);
    target.imageView = finder.castView(view, R.id.imageView, "field 'imageView'");
    view = finder.findOptionalView(source, R.id.stateIcon, null);
    target.stateIconView = finder.castView(view, R.id.stateIcon, "field 'stateIconView'");
    view = finder.findOptionalView(source, R.id.progressView, null);
    target.progressView = finder.castView(view, R.id.progressView, "field 'progressView'");
    view = finder.findOptionalView(source, R.id.attachmentInfoString, null);
    target.infoStringView = finder.castView(view, R.id.attachmentInfoString, "field 'infoStringView'");
    // The blackout is kept as a plain View, so no cast check applies to it.
    view = finder.findOptionalView(source, R.id.blackout, null);
    target.blackout = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.imageView = null;
    target.stateIconView = null;
    target.progressView = null;
    target.infoStringView = null;
    target.blackout = null;
  }
}
