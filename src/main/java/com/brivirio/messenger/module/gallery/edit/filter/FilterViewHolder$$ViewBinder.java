package com.brivirio.messenger.module.gallery.edit.filter;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

/**
 * findRequiredView fails when either id is missing. castView fails when the image view is not a
 * BrivirioImageView.
 */
public class FilterViewHolder$$ViewBinder<T extends FilterViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = (BrivirioImageView) finder.castView(view, R.id.image, "field 'image'");
    view = finder.findRequiredView(source, R.id.check, "field 'check'");
    target.check = view;
  }

  /**
   * Clears both view references on unbind.
   */
  @Override public void unbind(T target) {
    target.image = null;
    target.check = null;
  }
}
