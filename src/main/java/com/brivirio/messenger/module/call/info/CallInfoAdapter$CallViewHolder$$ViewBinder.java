/*
 * Connects a CallInfoAdapter call row's views. bind looks up the direction icon, the direction
 * label and the time text by id in the row, then casts and stores each one on the holder; unbind
 * nulls all three. CallViewHolder's constructor triggers this through ButterKnife.bind, so every
 * inflated call row must contain these ids.
 */
package com.brivirio.messenger.module.call.info;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class CallInfoAdapter$CallViewHolder$$ViewBinder<T extends CallInfoAdapter.CallViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.call_direction, "field 'callDirection'");
    target.callDirection = finder.castView(view, R.id.call_direction, "field 'callDirection'");
    view = finder.findRequiredView(source, R.id.call_direction_text, "field 'callDirectionText'");
    target.callDirectionText = finder.castView(view, R.id.call_direction_text, "field 'callDirectionText'");
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = finder.castView(view, R.id.time, "field 'time'");
  }

  @Override
  public void unbind(T target) {
    target.callDirection = null;
    target.callDirectionText = null;
    target.time = null;
  }
}
