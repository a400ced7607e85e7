/*
 * Looks up each view the activity needs by its resource id and stores it, cast to the field's
 * type, in the activity's fields; unbind sets those same fields back to null. bind has to run
 * before the activity touches any of these views, and the activity triggers it through
 * ButterKnife.bind in onCreate.
 */
package com.brivirio.messenger.module.search;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MediaSearchActivity$$ViewBinder<T extends MediaSearchActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Each required lookup fails with an error naming the field if the layout lacks that id, so a
    // missing view is reported before any field is used.
    View view;
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tabs, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.totalSelectedArea, "field 'mTotalSelectedArea'");
    target.mTotalSelectedArea = finder.castView(view, R.id.totalSelectedArea, "field 'mTotalSelectedArea'");
    view = finder.findRequiredView(source, R.id.searchTotalSelected, "field 'mSearchTotalRecycler'");
    target.mSearchTotalRecycler = finder.castView(view, R.id.searchTotalSelected, "field 'mSearchTotalRecycler'");
    view = finder.findRequiredView(source, R.id.totalHeader, "field 'mTotalHeader'");
    target.mTotalHeader = finder.castView(view, R.id.totalHeader, "field 'mTotalHeader'");
    view = finder.findRequiredView(source, R.id.fab, "field 'mFab'");
    target.mFab = finder.castView(view, R.id.fab, "field 'mFab'");
    view = finder.findRequiredView(source, R.id.search_view, "field 'mSearchView'");
    target.mSearchView = finder.castView(view, R.id.search_view, "field 'mSearchView'");
  }

  @Override
  public void unbind(T target) {
    // Clearing the references means the activity no longer holds the views after unbinding, and
    // the fields stay null until bind runs again.
    target.mViewPager = null;
    target.mTabLayout = null;
    target.mTotalSelectedArea = null;
    target.mSearchTotalRecycler = null;
    target.mTotalHeader = null;
    target.mFab = null;
    target.mSearchView = null;
  }
}
