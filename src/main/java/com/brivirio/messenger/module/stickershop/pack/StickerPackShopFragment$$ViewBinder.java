/*
 * Attaches the shop fragment's RecyclerView and ContentLoadingProgressBar from the inflated layout
 * by id, each lookup required and cast to its field type. unbind nulls both so the fragment holds
 * no views afterwards.
 */
package com.brivirio.messenger.module.stickershop.pack;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class StickerPackShopFragment$$ViewBinder<T extends com.brivirio.messenger.module.stickershop.pack.StickerPackShopFragment>
    implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
  }

  @Override
  public void unbind(T target) {
    target.mRecyclerView = null;
    target.mProgressBar = null;
  }
}
