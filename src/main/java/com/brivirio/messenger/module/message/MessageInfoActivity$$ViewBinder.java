/*
 * Links three views of the message info screen to the activity's fields. bind looks up the message
 * list, the info list and the header container by id, and findRequiredView fails with the field's
 * name if one is missing. It casts them to RecyclerView, RecyclerView and ViewGroup. unbind sets
 * all three fields back to null.
 */
package com.brivirio.messenger.module.message;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MessageInfoActivity$$ViewBinder<T extends MessageInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.messageRecyclerView, "field 'mMessageRecyclerView'");
    target.mMessageRecyclerView = (RecyclerView) finder.castView(view, R.id.messageRecyclerView, "field 'mMessageRecyclerView'");
    view = finder.findRequiredView(source, R.id.infoRecyclerView, "field 'mInfoRecyclerView'");
    target.mInfoRecyclerView = (RecyclerView) finder.castView(view, R.id.infoRecyclerView, "field 'mInfoRecyclerView'");
    view = finder.findRequiredView(source, R.id.headerContainer, "field 'mHeaderContainer'");
    target.mHeaderContainer = (ViewGroup) finder.castView(view, R.id.headerContainer, "field 'mHeaderContainer'");
  }

  @Override
  public void unbind(T target) {
    target.mMessageRecyclerView = null;
    target.mInfoRecyclerView = null;
    target.mHeaderContainer = null;
  }
}
