/*
 * Binds a TutorialFragment's title and subtitle text views and its Lottie animation view from the
 * fragment's inflated view, failing if an id is missing. unbind nulls those three fields.
 */
package com.brivirio.messenger.module.tutorial;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class TutorialFragment$$ViewBinder<T extends TutorialFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.subTitle, "field 'mSubTitle'");
    target.mSubTitle = finder.castView(view, R.id.subTitle, "field 'mSubTitle'");
    view = finder.findRequiredView(source, R.id.animation_view, "field 'mAnimationView'");
    target.mAnimationView = finder.castView(view, R.id.animation_view, "field 'mAnimationView'");
  }

  /**
   * Once mAnimationView is null again, a later play() call takes the deferred path instead of
   * touching a view that is gone.
   */
  @Override public void unbind(T target) {
    target.mTitle = null;
    target.mSubTitle = null;
    target.mAnimationView = null;
  }
}
