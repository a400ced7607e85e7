/*
 * Attaches debounced click listeners to MediaMemoryActivity's auto-download and gallery rows,
 * forwarding them to onMediaDownloadClick and onMediaGalleryClick. No fields are bound, so unbind
 * has nothing to clear.
 */
package com.brivirio.messenger.module.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class MediaMemoryActivity$$ViewBinder<T extends MediaMemoryActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Both views are required, so a layout missing either id makes binding fail with the quoted
    // method name.
    view = finder.findRequiredView(source, R.id.settingsMediaAutoDownload, "method 'onMediaDownloadClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMediaDownloadClick();
      }
    });
    view = finder.findRequiredView(source, R.id.settingsMediaGalerie, "method 'onMediaGalleryClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMediaGalleryClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
  }
}
