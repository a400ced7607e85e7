/*
 * Looks up the view with id timeLine in the source, casts it to K4LVideoTrimmer and stores it in
 * the target's mVideoTrimmer field; unbind sets that field back to null so the activity no longer
 * holds the view.
 */
package com.brivirio.messenger.module.video;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;

public class VideoCutActivity$$ViewBinder<T extends VideoCutActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.timeLine, "field 'mVideoTrimmer'");
    target.mVideoTrimmer = (K4LVideoTrimmer) finder.castView(view, R.id.timeLine, "field 'mVideoTrimmer'");
  }

  @Override
  public void unbind(T target) {
    target.mVideoTrimmer = null;
  }
}
