/*
 * Connects the three view fields of VideoPlayerActivity to layout views through ButterKnife. bind
 * looks up each view by id in the source, failing if one is missing, and casts it to the field's
 * type. unbind clears the same three fields so the activity no longer holds the views. bind
 * therefore needs the layout to be inflated first.
 */
package com.brivirio.messenger.module.videoplayer;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class VideoPlayerActivity$$ViewBinder<T extends VideoPlayerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbarContainer, "field 'mToolbarContainer'");
    target.mToolbarContainer = finder.castView(view, R.id.toolbarContainer, "field 'mToolbarContainer'");
    view = finder.findRequiredView(source, R.id.play_video_texture, "field 'textureView'");
    target.textureView = finder.castView(view, R.id.play_video_texture, "field 'textureView'");
    view = finder.findRequiredView(source, R.id.play_video_controller, "field 'fullScreenMediaPlayerController'");
    target.fullScreenMediaPlayerController = finder.castView(view, R.id.play_video_controller, "field 'fullScreenMediaPlayerController'");
  }

  /**
   * Must clear every field that bind assigns, so this list stays in step with bind.
   */
  @Override public void unbind(T target) {
    target.mToolbarContainer = null;
    target.textureView = null;
    target.fullScreenMediaPlayerController = null;
  }
}
