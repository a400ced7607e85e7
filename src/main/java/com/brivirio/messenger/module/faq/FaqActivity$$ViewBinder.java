/*
 * Binds FaqActivity's three view fields and its skip button from the inflated layout, and clears
 * those fields on unbind. bind looks up each id with findRequiredView, which requires the view to
 * exist, casts it into the target's field, and sends skip clicks through a debouncing listener to
 * onClickSkipIntro.
 */
package com.brivirio.messenger.module.faq;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class FaqActivity$$ViewBinder<T extends FaqActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.faqView, "field 'mFaqView'");
    target.mFaqView = finder.castView(view, R.id.faqView, "field 'mFaqView'");
    view = finder.findRequiredView(source, R.id.rootView, "field 'mRootView'");
    target.mRootView = finder.castView(view, R.id.rootView, "field 'mRootView'");
    view = finder.findRequiredView(source, R.id.faqTitle, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.faqTitle, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.skipIntro, "method 'onClickSkipIntro'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSkipIntro();
      }
    });
  }

  /**
   * Only the field references are cleared here; the click listener set in bind stays on the skip
   * view.
   */
  @Override
  public void unbind(T target) {
    target.mFaqView = null;
    target.mRootView = null;
    target.mTitleView = null;
  }
}
