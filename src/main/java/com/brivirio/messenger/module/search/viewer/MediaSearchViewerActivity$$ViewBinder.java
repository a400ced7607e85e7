/*
 * Binds the viewer activity's pager, check icon, counter text, back view and send view. It routes
 * clicks on back and send to the activity's onBack and onSend. unbind nulls all five fields, but
 * the click listeners stay attached to their views.
 */
package com.brivirio.messenger.module.search.viewer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class MediaSearchViewerActivity$$ViewBinder<T extends MediaSearchViewerActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) finder.castView(view, R.id.viewPager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.check, "field 'mCheckView'");
    target.mCheckView = (ImageView) finder.castView(view, R.id.check, "field 'mCheckView'");
    view = finder.findRequiredView(source, R.id.back, "field 'mBackView' and method 'onBack'");
    // Back and send are kept as plain View fields, so they need no cast.
    target.mBackView = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap does not finish the
    // activity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack();
      }
    });
    view = finder.findRequiredView(source, R.id.send, "field 'mSendView' and method 'onSend'");
    target.mSendView = view;
    // Send gets the same debouncing, so onSend cannot set its result twice from one burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSend();
      }
    });
    view = finder.findRequiredView(source, R.id.counter, "field 'mCounterView'");
    target.mCounterView = (TextView) finder.castView(view, R.id.counter, "field 'mCounterView'");
  }

  @Override
  public void unbind(T target) {
    target.mViewPager = null;
    target.mCheckView = null;
    target.mBackView = null;
    target.mSendView = null;
    target.mCounterView = null;
  }
}
