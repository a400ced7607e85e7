/*
 * Copies the description text view and the zoomable image view out of the inflated layout into the
 * fragment's fields, requiring each view to exist and to have the field's type. unbind clears both
 * references, so the fragment keeps no views after they are torn down.
 */
package com.brivirio.messenger.module.gallery.viewer;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.zoom.ZoomableDraweeView;

public class ImageViewerFragment$$ViewBinder<T extends ImageViewerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.description, "field 'mDescriptionView'");
    target.mDescriptionView = finder.castView(view, R.id.description, "field 'mDescriptionView'");
    view = finder.findRequiredView(source, R.id.imageViewerImageView, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.imageViewerImageView, "field 'mImageView'");
  }

  @Override public void unbind(T target) {
    target.mDescriptionView = null;
    target.mImageView = null;
  }
}
