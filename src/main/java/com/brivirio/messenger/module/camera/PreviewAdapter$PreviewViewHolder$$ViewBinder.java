/*
 * Fills a PreviewViewHolder's thumb, gif and video fields with views found by id in the source,
 * and sets them back to null on unbind; findRequiredView throws when an id is absent, so the item
 * layout needs all three.
 */
package com.brivirio.messenger.module.camera;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class PreviewAdapter$PreviewViewHolder$$ViewBinder<T extends com.brivirio.messenger.module.camera.PreviewAdapter.PreviewViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.thumb, "field 'thumb'");
    target.thumb = (ImageView) finder.castView(view, R.id.thumb, "field 'thumb'");
    view = finder.findRequiredView(source, R.id.gif, "field 'gif'");
    target.gif = view;
    view = finder.findRequiredView(source, R.id.video, "field 'video'");
    target.video = view;
  }

  @Override
  public void unbind(T target) {
    target.thumb = null;
    target.gif = null;
    target.video = null;
  }
}
