/*
 * Connects DoNotDisturbContactsAndBubblesActivity to its layout views. bind looks up the pager,
 * tab strip, content container and search view by id in the given source, casts each one to its
 * field type and stores it on the target. unbind sets the same four fields back to null. bind must
 * run after the layout is set, because ButterKnife's findRequiredView throws when an id is absent.
 */
package com.brivirio.messenger.module.bubbble.select;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.google.android.material.tabs.TabLayout;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

public class DoNotDisturbContactsAndBubblesActivity$$ViewBinder<T extends DoNotDisturbContactsAndBubblesActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tabs, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.main_content, "field 'mMainContent'");
    target.mMainContent = finder.castView(view, R.id.main_content, "field 'mMainContent'");
    view = finder.findRequiredView(source, R.id.search_view, "field 'mSearchView'");
    target.mSearchView = finder.castView(view, R.id.search_view, "field 'mSearchView'");
  }

  @Override
  public void unbind(T target) {
    target.mViewPager = null;
    target.mTabLayout = null;
    target.mMainContent = null;
    target.mSearchView = null;
  }
}
