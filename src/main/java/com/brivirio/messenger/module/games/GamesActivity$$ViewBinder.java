/*
 * Wires the games screen's grid view into its activity: bind looks up the recycler view by id and
 * stores it in the activity's field, and unbind clears that field again.
 */
package com.brivirio.messenger.module.games;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;

public class GamesActivity$$ViewBinder<T extends GamesActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mRecyclerView = (RecycleViewAutoFit) finder.castView((View) finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'"), R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
