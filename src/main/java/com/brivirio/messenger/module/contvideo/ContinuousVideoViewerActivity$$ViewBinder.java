/*
 * Finds the player view by id, checks its type and stores it in the activity's mPlayer; unbind
 * sets that field back to null.
 */
package com.brivirio.messenger.module.contvideo;

import android.view.View;

import butterknife.ButterKnife;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.brivirio.messenger.R;

public class ContinuousVideoViewerActivity$$ViewBinder<T extends ContinuousVideoViewerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // A missing or differently typed view fails here, at bind time.
    target.mPlayer = (EasyVideoPlayer) finder.castView((View) finder.findRequiredView(source, R.id.playbackView, "field 'mPlayer'"), R.id.playbackView, "field 'mPlayer'");
  }

  @Override public void unbind(T target) {
    target.mPlayer = null;
  }
}
