/*
 * Copies the recycler view from the wallpaper screen layout into the fragment's mRecyclerView
 * field, requiring it to exist with type RecycleViewAutoFit. unbind clears the field again.
 */
package com.brivirio.messenger.module.gallery.wallpaper;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;

public class WallpapersFragment$$ViewBinder<T extends WallpapersFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
