/*
 * ButterKnife binder that fills AttachmentsListActivity.mRecyclerView from the R.id.recyclerView
 * view and sets it back to null on unbind.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;

public class AttachmentsListActivity$$ViewBinder<T extends AttachmentsListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the layout has no view with this id.
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
