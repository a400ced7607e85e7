/*
 * Fills ArchiveActivity's list and empty-text fields by id when ButterKnife.bind runs in onCreate,
 * failing if either view is missing, and nulls both fields on unbind.
 */
package com.brivirio.messenger.module.archive;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ArchiveActivity$$ViewBinder<T extends com.brivirio.messenger.module.archive.ArchiveActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the field in the error thrown for a missing id.
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.emptyView, "field 'mEmptyView'");
    target.mEmptyView = (TextView) finder.castView(view, R.id.emptyView, "field 'mEmptyView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mEmptyView = null;
  }
}
