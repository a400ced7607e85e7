/*
 * Looks up the required recyclerView view in the source, casts it and assigns it to the activity's
 * mRecyclerView field; unbind clears that field again.
 */
package com.brivirio.messenger.module.poll;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class PollsActivity$$ViewBinder<T extends com.brivirio.messenger.module.poll.PollsActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
    target.mRecyclerView = (RecyclerView) finder.castView(finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'"), R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override
  public void unbind(final T target) {
    target.mRecyclerView = null;
  }
}
