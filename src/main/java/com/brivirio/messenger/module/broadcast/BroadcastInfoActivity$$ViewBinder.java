/*
 * ButterKnife binder for BroadcastInfoActivity, built on the base broadcast binder. bind first
 * lets the parent wire the optional add-member click, then casts the view pager, tabs, collapsing
 * toolbar layout and nested scroll view into the activity's fields. unbind calls the parent and
 * then nulls those four fields.
 */
package com.brivirio.messenger.module.broadcast;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

public class BroadcastInfoActivity$$ViewBinder<T extends BroadcastInfoActivity> extends BaseBroadcastActivity$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    // Calling the parent first keeps the addMember listener that the base binder attaches.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tabs, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.toolbarLayout, "field 'mToolbarLayout'");
    target.mToolbarLayout = finder.castView(view, R.id.toolbarLayout, "field 'mToolbarLayout'");
    // Uses the resource id exactly as it is spelled in R, which must match the layout.
    view = finder.findRequiredView(source, R.id.nestedSrollView, "field 'mNestedScrollView'");
    target.mNestedScrollView = finder.castView(view, R.id.nestedSrollView, "field 'mNestedScrollView'");
  }

  @Override public void unbind(T target) {
    // The parent unbind clears nothing, but calling it keeps the chain intact.
    super.unbind(target);

    target.mViewPager = null;
    target.mTabLayout = null;
    target.mToolbarLayout = null;
    target.mNestedScrollView = null;
  }
}
