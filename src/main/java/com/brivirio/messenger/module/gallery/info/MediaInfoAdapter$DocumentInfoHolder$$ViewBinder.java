/*
 * Finds the document row's icon, extension and name views by id and stores them on a
 * DocumentInfoHolder. Unbind clears them again.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MediaInfoAdapter$DocumentInfoHolder$$ViewBinder<T extends MediaInfoAdapter.DocumentInfoHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.documentIcon, "field 'documentIcon'");
    target.documentIcon = finder.castView(view, R.id.documentIcon, "field 'documentIcon'");
    view = finder.findRequiredView(source, R.id.documentExtension, "field 'documentExtension'");
    target.documentExtension = finder.castView(view, R.id.documentExtension, "field 'documentExtension'");
    view = finder.findRequiredView(source, R.id.documentName, "field 'documentName'");
    target.documentName = finder.castView(view, R.id.documentName, "field 'documentName'");
  }

  /**
   * Unbind nulls the same three fields that bind set, so the holder must be bound again before its
   * views are used.
   */
  @Override public void unbind(T target) {
    target.documentIcon = null;
    target.documentExtension = null;
    target.documentName = null;
  }
}
