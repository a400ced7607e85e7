/*
 * Binds BubbleHolder's mBubbleView to the required R.id.bubbleView view found in the source,
 * casting it to the field's type, and nulls the field on unbind.
 */
package com.brivirio.messenger.module.home.view;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BubbleAdapter$BubbleHolder$$ViewBinder<T extends BubbleAdapter.BubbleHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.mBubbleView = finder.castView((View) finder.findRequiredView(source, R.id.bubbleView, "field 'mBubbleView'"), R.id.bubbleView, "field 'mBubbleView'");
  }

  @Override
  public void unbind(T target) {
    target.mBubbleView = null;
  }
}
