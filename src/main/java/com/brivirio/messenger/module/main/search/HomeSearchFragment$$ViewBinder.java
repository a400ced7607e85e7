/*
 * Links the fragment's list view: bind finds the view with id recyclerView, which must exist,
 * casts it to RecyclerView and stores it in mRecyclerView, and unbind clears that field.
 */
package com.brivirio.messenger.module.main.search;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class HomeSearchFragment$$ViewBinder<T extends HomeSearchFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override
  public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
