/*
 * Connects the fragment's grid field to its layout: bind looks up the required view with id
 * recyclerView inside source and casts it into mRecyclerView, and unbind clears that field again.
 */
package com.brivirio.messenger.module.gallery.edit.imgdraw;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class DrawImageFragment$$ViewBinder<T extends DrawImageFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override
  public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
