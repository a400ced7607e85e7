/*
 * Connects BucketFragment's grid to its layout: bind finds the view with id recyclerView in source
 * and stores it in mRecyclerView, failing if it is absent, and unbind sets the field back to null.
 */
package com.brivirio.messenger.module.gallery;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BucketFragment$$ViewBinder<T extends BucketFragment> implements ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override 
  public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
