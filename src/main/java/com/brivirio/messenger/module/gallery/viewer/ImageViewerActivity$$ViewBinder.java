/*
 * Binds the activity's pager field. bind looks up the required view with id viewPager in the given
 * source, casts it to ViewPager and stores it in mViewPager, and unbind sets that field back to
 * null.
 */
package com.brivirio.messenger.module.gallery.viewer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ImageViewerActivity$$ViewBinder<T extends ImageViewerActivity> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) finder.castView(view, R.id.viewPager, "field 'mViewPager'");
  }

  @Override public void unbind(T target) {
    target.mViewPager = null;
  }
}
