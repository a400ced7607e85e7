/*
 * Binds MediaGalleryActivity's gallery-option row to mGalleryType and routes its clicks through a
 * debouncing listener to onGalleryOptionClick. unbind clears the field.
 */
package com.brivirio.messenger.module.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class MediaGalleryActivity$$ViewBinder<T extends MediaGalleryActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.settingsMediaGalleryOption, "field 'mGalleryType' and method 'onGalleryOptionClick'");
    target.mGalleryType = finder.castView(view, R.id.settingsMediaGalleryOption, "field 'mGalleryType'");
    // DebouncingOnClickListener drops a repeat click that arrives before the first one has been
    // handled, so a quick double tap calls onGalleryOptionClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGalleryOptionClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mGalleryType = null;
  }
}
