/*
 * Binds the video row's thumb and attachmentInfoString views to a VideoInfoHolder's imageThumb and
 * videoDuration fields, and clears both on unbind.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class MediaInfoAdapter$VideoInfoHolder$$ViewBinder<T extends MediaInfoAdapter.VideoInfoHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.thumb, "field 'imageThumb'");
    target.imageThumb = finder.<SimpleDraweeView>castView(view, R.id.thumb, "field 'imageThumb'");
    // The duration text sits in the view with id attachmentInfoString, so any layout used for this
    // holder must supply that id.
    view = finder.findRequiredView(source, R.id.attachmentInfoString, "field 'videoDuration'");
    target.videoDuration = finder.<TextView>castView(view, R.id.attachmentInfoString, "field 'videoDuration'");
  }

  @Override public void unbind(T target) {
    target.imageThumb = null;
    target.videoDuration = null;
  }
}
