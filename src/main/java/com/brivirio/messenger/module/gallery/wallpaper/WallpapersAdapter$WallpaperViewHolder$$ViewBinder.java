/*
 * Copies the thumbnail view from a wallpaper list item into the view holder's wallpaperThumb
 * field, requiring it to exist and to be a SimpleDraweeView. unbind drops that reference again.
 */
package com.brivirio.messenger.module.gallery.wallpaper;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class WallpapersAdapter$WallpaperViewHolder$$ViewBinder<T extends WallpapersAdapter.WallpaperViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.thumb, "field 'wallpaperThumb'");
    target.wallpaperThumb = finder.castView(view, R.id.thumb, "field 'wallpaperThumb'");
  }

  @Override public void unbind(T target) {
    target.wallpaperThumb = null;
  }
}
