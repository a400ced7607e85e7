/*
 * Connects the group-info layout's views to the activity's fields and sends taps on the avatar
 * image and the hash text to the activity's handlers, while unbind clears those fields again. bind
 * must run on a source whose layout is already inflated, because Butter Knife's findRequiredView
 * throws when an id is absent.
 */
package com.brivirio.messenger.module.group;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class BubbleGroupInfoActivity$$ViewBinder<T extends com.brivirio.messenger.module.group.BubbleGroupInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // viewPager
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
    // tabs
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tabs, "field 'mTabLayout'");
    // image
    view = finder.findRequiredView(source, R.id.image, "field 'mImageView' and method 'onImageClick'");
    target.mImageView = finder.castView(view, R.id.image, "field 'mImageView'");
    // Taps go through Butter Knife's debouncing listener, so a quick double tap calls onImageClick
    // once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageClick();
      }
    });
    // toolbarLayout
    view = finder.findRequiredView(source, R.id.toolbarLayout, "field 'mToolbarLayout'");
    target.mToolbarLayout = finder.castView(view, R.id.toolbarLayout, "field 'mToolbarLayout'");
    // nestedSrollView
    view = finder.findRequiredView(source, R.id.nestedSrollView, "field 'mNestedScrollView'");
    target.mNestedScrollView = finder.castView(view, R.id.nestedSrollView, "field 'mNestedScrollView'");
    // hash
    view = finder.findRequiredView(source, R.id.hash, "field 'mHash' and method 'hashClick'");
    target.mHash = finder.castView(view, R.id.hash, "field 'mHash'");
    // The hash text gets the same debounced click, ending in hashClick, which copies its text to
    // the clipboard.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hashClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Each view field set in bind is nulled so the activity keeps no view references after
    // teardown; the click listeners stay on the views themselves.
    target.mViewPager = null;
    target.mTabLayout = null;
    target.mImageView = null;
    target.mToolbarLayout = null;
    target.mNestedScrollView = null;
    target.mHash = null;
  }
}
