/*
 * Binds the view fields of a ClampMenuHelper and wires its click handlers. `bind` looks up each
 * view by resource id in `source`, casts it to the field's type and stores it on `target`. The two
 * arrow views and the send and cancel views get debounced click listeners that call the matching
 * helper method. The send and cancel views are only click targets and are not stored in any field.
 * `unbind` nulls the nine stored views. It leaves the listeners attached, so they still hold
 * `target`.
 */
package com.brivirio.messenger.module.chat.clamp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.CircleIndicator;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;

public class ClampMenuHelper$$ViewBinder<T extends ClampMenuHelper> implements ButterKnife.ViewBinder<T> {
  /**
   * `findRequiredView` fails with the quoted description when the id is absent from `source`, so
   * every one of these ids must exist in the inflated layout. `castView` likewise reports the
   * field name if the view has a different type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.clampRecyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = (RecycleViewAutoFit) finder.castView(view, R.id.clampRecyclerView, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.totalSelectedCount, "field 'mTotalSelectedCount'");
    target.mTotalSelectedCount = (TextView) finder.castView(view, R.id.totalSelectedCount, "field 'mTotalSelectedCount'");
    view = finder.findRequiredView(source, R.id.clampSelectedItems, "field 'mClampSelectedItems'");
    target.mClampSelectedItems = (ViewGroup) finder.castView(view, R.id.clampSelectedItems, "field 'mClampSelectedItems'");
    view = finder.findRequiredView(source, R.id.clampMenuContainer, "field 'mClampMenuContainer'");
    target.mClampMenuContainer = (ViewGroup) finder.castView(view, R.id.clampMenuContainer, "field 'mClampMenuContainer'");
    view = finder.findRequiredView(source, R.id.clampViewPager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) finder.castView(view, R.id.clampViewPager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.clampViewPagerIndicator, "field 'mCircleIndicator'");
    target.mCircleIndicator = (CircleIndicator) finder.castView(view, R.id.clampViewPagerIndicator, "field 'mCircleIndicator'");
    // The left arrow is both a stored field and a click target, so one lookup serves both and its
    // description names both.
    view = finder.findRequiredView(source, R.id.clampLeftArrow, "field 'mLeftArrow' and method 'onLeftArrowClick'");
    target.mLeftArrow = view;
    // `DebouncingOnClickListener` drops further clicks on debounced views until its re-enable is
    // posted back to the main thread. Rapid double taps therefore move the pager by only one page.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLeftArrowClick();
      }
    });
    view = finder.findRequiredView(source, R.id.clampRightArrow, "field 'mRightArrow' and method 'onRightArrowClick'");
    target.mRightArrow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRightArrowClick();
      }
    });
    view = finder.findRequiredView(source, R.id.clamp_bottom_sheet, "field 'mBottomSheet'");
    target.mBottomSheet = view;
    // Send is looked up only to attach the listener, so its description mentions just the method.
    view = finder.findRequiredView(source, R.id.clampMenuSend, "method 'onSendViewClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSendViewClick();
      }
    });
    view = finder.findRequiredView(source, R.id.clampMenuCancel, "method 'onCancelViewClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelViewClick();
      }
    });
  }

  /**
   * Only fields are cleared here. Views reached through listeners are not released by this method.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mTotalSelectedCount = null;
    target.mClampSelectedItems = null;
    target.mClampMenuContainer = null;
    target.mViewPager = null;
    target.mCircleIndicator = null;
    target.mLeftArrow = null;
    target.mRightArrow = null;
    target.mBottomSheet = null;
  }
}
