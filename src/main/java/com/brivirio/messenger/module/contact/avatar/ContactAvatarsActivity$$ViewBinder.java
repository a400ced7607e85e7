/*
 * Binds and clears the avatar activity's RecyclerView field.
 */
package com.brivirio.messenger.module.contact.avatar;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ContactAvatarsActivity$$ViewBinder<T extends ContactAvatarsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This lookup is required, so a content layout without this id fails at binding time.
    // ContactAvatarsActivity binds right after setContentView, which keeps the view present.
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
