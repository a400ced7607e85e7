/*
 * Connects DrawImagePickActivity's three view fields to its layout. bind looks up the views with
 * ids content, tabs and viewPager in source, and each lookup fails with the quoted field name if
 * the view is absent. The last two views are cast to their field types. unbind clears all three
 * fields.
 */
package com.brivirio.messenger.module.gallery.edit.imgdraw;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.google.android.material.tabs.TabLayout;

public class DrawImagePickActivity$$ViewBinder<T extends DrawImagePickActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.content, "field 'mContent'");
    target.mContent = view;
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tabs, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
  }

  @Override
  public void unbind(T target) {
    target.mContent = null;
    target.mTabLayout = null;
    target.mViewPager = null;
  }
}
