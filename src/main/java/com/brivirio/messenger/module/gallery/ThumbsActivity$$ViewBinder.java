/*
 * Connects ThumbsActivity's recycler field to the view with id recyclerView on bind and drops the
 * reference on unbind; a missing view or one of the wrong type fails at bind time.
 */
package com.brivirio.messenger.module.gallery;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;

public class ThumbsActivity$$ViewBinder<T extends ThumbsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = (RecycleViewAutoFit) finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
