/*
 * Binds the sticker pack preview screen's views to StickerPackPreviewActivity. bind looks up each
 * required view by id in source and casts it into the matching field, then attaches click
 * listeners that call leftClick and rightButton. unbind clears the same nine fields.
 */
package com.brivirio.messenger.module.stickershop.pack.preview;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class StickerPackPreviewActivity$$ViewBinder<T extends StickerPackPreviewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the layout has no view with this id,
    // so every bound id must exist in the layout.
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.description, "field 'mDescription'");
    target.mDescription = finder.castView(view, R.id.description, "field 'mDescription'");
    view = finder.findRequiredView(source, R.id.image, "field 'mBrivirioImageView'");
    target.mBrivirioImageView = finder.castView(view, R.id.image, "field 'mBrivirioImageView'");
    view = finder.findRequiredView(source, R.id.left_button, "field 'mLeftButton' and method 'leftClick'");
    target.mLeftButton = finder.castView(view, R.id.left_button, "field 'mLeftButton'");
    // The debouncing listener ignores clicks that arrive before the previous click has finished
    // posting, so a quick double tap calls leftClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.leftClick();
      }
    });
    view = finder.findRequiredView(source, R.id.right_button, "field 'mRightButton' and method 'rightButton'");
    target.mRightButton = finder.castView(view, R.id.right_button, "field 'mRightButton'");
    // The right button is debounced the same way, which keeps one tap from starting two purchases
    // or downloads.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.rightButton();
      }
    });
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.layout_sticker_preview, "field 'mLayoutStickerPreview'");
    target.mLayoutStickerPreview = finder.castView(view, R.id.layout_sticker_preview, "field 'mLayoutStickerPreview'");
    view = finder.findRequiredView(source, R.id.stickerPackDownloadProgressBar, "field 'mStickerDownloadProgressBar'");
    target.mStickerDownloadProgressBar = finder.castView(view, R.id.stickerPackDownloadProgressBar, "field 'mStickerDownloadProgressBar'");
  }

  /**
   * Only the field references are cleared; the click listeners stay on the views themselves.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mTitle = null;
    target.mDescription = null;
    target.mBrivirioImageView = null;
    target.mLeftButton = null;
    target.mRightButton = null;
    target.mProgressBar = null;
    target.mLayoutStickerPreview = null;
    target.mStickerDownloadProgressBar = null;
  }
}
