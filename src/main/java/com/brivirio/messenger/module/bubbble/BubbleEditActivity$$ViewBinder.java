/*
 * Binds the edit screen's views to the activity's fields and clears them again. bind looks up each
 * required view by id in the given source and stores it, casting where the field is narrower than
 * View; unbind nulls the same seven fields so the activity stops holding the views.
 */
package com.brivirio.messenger.module.bubbble;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BubbleEditActivity$$ViewBinder<T extends BubbleEditActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails for a missing id, quoting the field name in its message, so the layout
   * must contain all seven ids when bind runs.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.colorsLayout, "field 'mColorsLayout'");
    target.mColorsLayout = finder.castView(view, R.id.colorsLayout, "field 'mColorsLayout'");
    view = finder.findRequiredView(source, R.id.bubbleViewLayout, "field 'mBubbleViewLayout'");
    target.mBubbleViewLayout = finder.castView(view, R.id.bubbleViewLayout, "field 'mBubbleViewLayout'");
    view = finder.findRequiredView(source, R.id.bottomMenu, "field 'mBottomMenu'");
    target.mBottomMenu = view;
    view = finder.findRequiredView(source, R.id.nav_bar_circle, "field 'mNavBarCircle'");
    target.mNavBarCircle = view;
    view = finder.findRequiredView(source, R.id.topicCanNotCreateHint, "field 'mCanNotCreateTopicHint'");
    target.mCanNotCreateTopicHint = finder.castView(view, R.id.topicCanNotCreateHint, "field 'mCanNotCreateTopicHint'");
    view = finder.findRequiredView(source, R.id.bottom_container, "field 'mBottomContainer'");
    target.mBottomContainer = view;
    view = finder.findRequiredView(source, R.id.nav_bar_container, "field 'mNavBarContainer'");
    target.mNavBarContainer = finder.castView(view, R.id.nav_bar_container, "field 'mNavBarContainer'");
  }

  /**
   * Only the references are dropped; the views themselves are left as they are.
   */
  @Override public void unbind(T target) {
    target.mColorsLayout = null;
    target.mBubbleViewLayout = null;
    target.mBottomMenu = null;
    target.mNavBarCircle = null;
    target.mCanNotCreateTopicHint = null;
    target.mBottomContainer = null;
    target.mNavBarContainer = null;
  }
}
