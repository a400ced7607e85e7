/*
 * Connects CallInfoActivity to its views. bind looks up the avatar, the initials text, the name
 * text and the list by id in the source, and casts and stores each one on the target. It also
 * attaches a click listener to the headset view that calls headSetClick; ButterKnife's
 * DebouncingOnClickListener drops repeat clicks that arrive in quick succession. unbind clears
 * only the four view fields, because the headset view is not kept in a field.
 */
package com.brivirio.messenger.module.call.info;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class CallInfoActivity$$ViewBinder<T extends CallInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.avatar, "field 'mAvatar'");
    target.mAvatar = finder.castView(view, R.id.avatar, "field 'mAvatar'");
    view = finder.findRequiredView(source, R.id.contactShortName, "field 'mContactShortName'");
    target.mContactShortName = finder.castView(view, R.id.contactShortName, "field 'mContactShortName'");
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.headset, "method 'headSetClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View clickedView
      ) {
        target.headSetClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mAvatar = null;
    target.mContactShortName = null;
    target.mName = null;
    target.mRecyclerView = null;
  }
}
