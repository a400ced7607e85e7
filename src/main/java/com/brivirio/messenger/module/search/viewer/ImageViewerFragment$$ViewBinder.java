/*
 * Binds an ImageViewerFragment's image view and progress bar from its inflated layout, and unbind
 * clears both references.
 */
package com.brivirio.messenger.module.search.viewer;

import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class ImageViewerFragment$$ViewBinder<T extends ImageViewerFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name if the id is missing from the layout, and
    // castView fails if the view has another type.
    view = finder.findRequiredView(source, R.id.imageViewerImageView, "field 'mImageView'");
    target.mImageView = (BrivirioImageView) finder.castView(view, R.id.imageViewerImageView, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = (ContentLoadingProgressBar) finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
  }

  @Override
  public void unbind(T target) {
    // Only the fields are cleared; the views themselves are left untouched.
    target.mImageView = null;
    target.mProgressBar = null;
  }
}
