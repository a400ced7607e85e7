/*
 * Binds the view with id homeRecycler into the fragment's mRecyclerView field when bind runs, and
 * sets the field back to null on unbind so the fragment no longer holds that view.
 */
package com.brivirio.messenger.module.main;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;

public class HomeFragment$$ViewBinder<T extends HomeFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the layout lacks this id, and castView then checks that the
    // found view fits the field's RecycleViewAutoFit type.
    view = (View) finder.findRequiredView(source, R.id.homeRecycler, "field 'mRecyclerView'");
    target.mRecyclerView = (RecycleViewAutoFit) finder.castView(view, R.id.homeRecycler, "field 'mRecyclerView'");
  }

  @Override
  public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
