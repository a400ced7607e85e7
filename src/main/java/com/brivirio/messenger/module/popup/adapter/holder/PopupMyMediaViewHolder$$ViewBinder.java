/*
 * ButterKnife binder that fills the media holder's view fields from the item view and clears them
 * again on unbind, in both cases after the parent binder has handled the base holder fields.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.facebook.drawee.view.SimpleDraweeView;

public class PopupMyMediaViewHolder$$ViewBinder<T extends PopupMyMediaViewHolder> extends PopupBaseMessageHolder$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The parent binder runs first so the base fields are set before the media ones.
    super.bind(finder, target, source);

    View view;
    // Each lookup is optional: a layout without the id leaves the field null instead of failing,
    // which matches the @Nullable fields; castView casts the found view to the field's type.
    view = finder.findOptionalView(source, R.id.imageView, null);
    target.imageView = finder.castView(view, R.id.imageView, "field 'imageView'");
    view = finder.findOptionalView(source, R.id.stateIcon, null);
    target.stateIconView = finder.castView(view, R.id.stateIcon, "field 'stateIconView'");
    view = finder.findOptionalView(source, R.id.progressView, null);
    target.progressView = finder.castView(view, R.id.progressView, "field 'progressView'");
    view = finder.findOptionalView(source, R.id.attachmentInfoString, null);
    target.infoStringView = finder.castView(view, R.id.attachmentInfoString, "field 'infoStringView'");
    view = finder.findOptionalView(source, R.id.blackout, null);
    // The blackout field is a plain View, so it needs no cast.
    target.blackout = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Clearing every field drops the holder's references to the layout's views once it is unbound.
    target.imageView = null;
    target.stateIconView = null;
    target.progressView = null;
    target.infoStringView = null;
    target.blackout = null;
  }
}
