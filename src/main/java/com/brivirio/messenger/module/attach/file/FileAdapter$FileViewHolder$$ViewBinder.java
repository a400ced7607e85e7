/*
 * Puts the four views of a file row into a FileAdapter.FileViewHolder: bind looks each one up by
 * resource id and casts it to the field's type, and unbind sets the fields back to null.
 */
package com.brivirio.messenger.module.attach.file;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class FileAdapter$FileViewHolder$$ViewBinder<T extends FileAdapter.FileViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name when the row lacks the id, so
    // list_item_file must hold icon, title, subtitle and extension views.
    view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
    target.icon = (BrivirioImageView) finder.castView(view, R.id.icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.subtitle, "field 'subTitle'");
    target.subTitle = (TextView) finder.castView(view, R.id.subtitle, "field 'subTitle'");
    view = finder.findRequiredView(source, R.id.extension, "field 'extension'");
    target.extension = (TextView) finder.castView(view, R.id.extension, "field 'extension'");
  }

  @Override
  public void unbind(T target) {
    target.icon = null;
    target.title = null;
    target.subTitle = null;
    target.extension = null;
  }
}
