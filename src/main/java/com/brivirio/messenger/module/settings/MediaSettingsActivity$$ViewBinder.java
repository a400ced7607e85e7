/*
 * Binds MediaSettingsActivity's auto-download row to mAutoDownload and forwards its debounced
 * clicks to onAutoDownloadOptionClick. unbind sets the field back to null.
 */
package com.brivirio.messenger.module.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class MediaSettingsActivity$$ViewBinder<T extends MediaSettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.settingsMediaAutoDownloadOption, "field 'mAutoDownload' and method 'onAutoDownloadOptionClick'");
    // The view with this id must be a SettingsItemView, or castView fails with the quoted field
    // name.
    target.mAutoDownload = finder.castView(view, R.id.settingsMediaAutoDownloadOption, "field 'mAutoDownload'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAutoDownloadOptionClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mAutoDownload = null;
  }
}
