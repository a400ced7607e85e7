/*
 * Binds a preview row's thumbnail, check mark, gif badge and video badge views by id into a
 * `PreviewViewHolder`, casting the first two to their widget types. `unbind` clears all four
 * fields. Every id is required, so a row layout without one of them fails at bind time.
 */
package com.brivirio.messenger.module.chat.clamp;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class ClampMenuHelper$PreviewViewHolder$$ViewBinder<T extends ClampMenuHelper.PreviewViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.thumb, "field 'thumb'");
    target.thumb = (SimpleDraweeView) finder.castView(view, R.id.thumb, "field 'thumb'");
    view = finder.findRequiredView(source, R.id.check, "field 'check'");
    target.check = (ImageView) finder.castView(view, R.id.check, "field 'check'");
    view = finder.findRequiredView(source, R.id.gif, "field 'gif'");
    target.gif = view;
    view = finder.findRequiredView(source, R.id.video, "field 'video'");
    target.video = view;
  }

  @Override public void unbind(T target) {
    target.thumb = null;
    target.check = null;
    target.gif = null;
    target.video = null;
  }
}
