/*
 * Fills the one header TextView of a FileAdapter.HeaderViewHolder from the view with id header,
 * failing with the field name if the row lacks it, and sets it back to null on unbind.
 */
package com.brivirio.messenger.module.attach.file;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class FileAdapter$HeaderViewHolder$$ViewBinder<T extends FileAdapter.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header, "field 'header'");
    target.header = (TextView) finder.castView(view, R.id.header, "field 'header'");
  }

  @Override
  public void unbind(T target) {
    target.header = null;
  }
}
