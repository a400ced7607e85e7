/*
 * Fills the recent-calls fragment's view fields. bind finds the empty-state text view and the
 * calls RecyclerView by id in the source, then casts each one and assigns it. The quoted field
 * names describe the field if a required view is absent. unbind sets both fields back to null.
 */
package com.brivirio.messenger.module.main.calls;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class RecentCallsFragment$$ViewBinder<T extends RecentCallsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.emptyView, "field 'mEmptyView'");
    target.mEmptyView = finder.castView(view, R.id.emptyView, "field 'mEmptyView'");
    view = finder.findRequiredView(source, R.id.recentCallRecyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recentCallRecyclerView, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mEmptyView = null;
    target.mRecyclerView = null;
  }
}
