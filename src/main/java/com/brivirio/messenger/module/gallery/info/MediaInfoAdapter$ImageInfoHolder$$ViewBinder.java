/*
 * Binds the thumb view as the ImageInfoHolder's SimpleDraweeView and releases it on unbind.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class MediaInfoAdapter$ImageInfoHolder$$ViewBinder<T extends MediaInfoAdapter.ImageInfoHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.thumb, "field 'imageThumb'");
    // The explicit SimpleDraweeView type argument fixes castView's return type to match
    // imageThumb.
    target.imageThumb = finder.<SimpleDraweeView>castView(view, R.id.thumb, "field 'imageThumb'");
  }

  @Override public void unbind(T target) {
    target.imageThumb = null;
  }
}
