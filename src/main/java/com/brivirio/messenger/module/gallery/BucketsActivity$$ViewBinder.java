/*
 * Connects BucketsActivity to its layout: bind finds the view pager, the tab strip and the
 * apply-to-all-chats item by id in source and casts each to its field's type, and unbind nulls all
 * three fields.
 */
package com.brivirio.messenger.module.gallery;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BucketsActivity$$ViewBinder<T extends BucketsActivity> implements ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tabs, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.applyToAllChats, "field 'mApplyToAllChatsView'");
    target.mApplyToAllChatsView = finder.castView(view, R.id.applyToAllChats, "field 'mApplyToAllChatsView'");
  }

  /**
   * After unbind these fields are null, so the activity must not touch them.
   */
  @Override 
  public void unbind(T target) {
    target.mViewPager = null;
    target.mTabLayout = null;
    target.mApplyToAllChatsView = null;
  }
}
