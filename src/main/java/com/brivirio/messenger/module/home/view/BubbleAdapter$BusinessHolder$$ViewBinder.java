/*
 * Binds BusinessHolder's mBubbleView to the required R.id.bubbleView view and casts it to
 * BubbleBusinessView, since that holder's field has that narrower type; unbind sets the field back
 * to null.
 */
package com.brivirio.messenger.module.home.view;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.module.home.view.business.BubbleBusinessView;

public class BubbleAdapter$BusinessHolder$$ViewBinder<T extends BubbleAdapter.BusinessHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.mBubbleView = (BubbleBusinessView) finder.castView((View) finder.findRequiredView(source, R.id.bubbleView, "field 'mBubbleView'"), R.id.bubbleView, "field 'mBubbleView'");
  }

  @Override
  public void unbind(T target) {
    target.mBubbleView = null;
  }
}
