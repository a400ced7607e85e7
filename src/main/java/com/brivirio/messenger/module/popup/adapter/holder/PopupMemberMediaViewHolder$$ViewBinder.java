/*
 * Binds the media row views after the message-bubble binder: thumbnail image, state icon, progress
 * view, info text and blackout overlay. All five are optional lookups, so each field stays null
 * when the layout lacks its id. Casts go through finder.castView, so a view of the wrong type
 * under an id fails at bind time. unbind runs the parent first and then nulls these five fields.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.facebook.drawee.view.SimpleDraweeView;

public class PopupMemberMediaViewHolder$$ViewBinder<T extends PopupMemberMediaViewHolder> extends PopupBaseMessageHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findOptionalView(source, R.id.imageView, null);
    target.imageView = (SimpleDraweeView) finder.castView(view, R.id.imageView, "field 'imageView'");
    view = finder.findOptionalView(source, R.id.stateIcon, null);
    target.stateIconView = (ImageView) finder.castView(view, R.id.stateIcon, "field 'stateIconView'");
    view = finder.findOptionalView(source, R.id.progressView, null);
    target.progressView = (LoadingProgressViewV2) finder.castView(view, R.id.progressView, "field 'progressView'");
    view = finder.findOptionalView(source, R.id.attachmentInfoString, null);
    target.infoStringView = (TextView) finder.castView(view, R.id.attachmentInfoString, "field 'infoStringView'");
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
