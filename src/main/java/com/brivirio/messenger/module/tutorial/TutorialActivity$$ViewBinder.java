/*
 * Binds the tutorial screen's views into a TutorialActivity. bind looks up the pager, the
 * indicator, and the skip and done views by id in the source, casts them where needed and stores
 * them in the target's fields. It then wires clicks on skip and done to the target's skip() and
 * done(). unbind clears the same four fields.
 */
package com.brivirio.messenger.module.tutorial;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class TutorialActivity$$ViewBinder<T extends TutorialActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails at bind time if an id is missing from the layout, so a renamed id
    // shows up as a crash here rather than as a null field later.
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.featuredIndicator, "field 'mFeaturedCircleIndicator'");
    target.mFeaturedCircleIndicator = finder.castView(view, R.id.featuredIndicator, "field 'mFeaturedCircleIndicator'");
    view = finder.findRequiredView(source, R.id.skip, "field 'mSkip' and method 'skip'");
    target.mSkip = view;
    // The debouncing listener ignores a click that follows another before the next frame, so a
    // fast double tap reaches skip() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.skip();
      }
    });
    view = finder.findRequiredView(source, R.id.done, "field 'mDone' and method 'done'");
    target.mDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.done();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.mViewPager = null;
    target.mFeaturedCircleIndicator = null;
    target.mSkip = null;
    target.mDone = null;
  }
}
