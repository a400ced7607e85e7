/*
 * Binds AbstractMediaSearchFragment's views for ButterKnife. bind finds the recycler view and the
 * progress bar by id in the source and casts them into the target's fields. unbind sets both
 * fields back to null.
 */
package com.brivirio.messenger.module.search;

import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;

public class AbstractMediaSearchFragment$$ViewBinder<T extends com.brivirio.messenger.module.search.AbstractMediaSearchFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The field description is passed along so that a lookup or cast failure can name the field it
    // was meant for.
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = (RecycleViewAutoFit) finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = (ContentLoadingProgressBar) finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
  }

  /**
   * Drops the fragment's references to both views.
   */
  @Override
  public void unbind(T target) {
    target.mRecyclerView = null;
    target.mProgressBar = null;
  }
}
