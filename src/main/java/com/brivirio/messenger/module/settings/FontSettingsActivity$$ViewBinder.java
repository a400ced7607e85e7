/*
 * Binds FontSettingsActivity's font list container, preview text and size seek bar to their fields
 * when the activity calls ButterKnife.bind, and nulls all three on unbind. No click handlers are
 * attached here; the activity adds its own listeners in code.
 */
package com.brivirio.messenger.module.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class FontSettingsActivity$$ViewBinder<T extends FontSettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name if the id is missing, so the layout must
    // contain all three ids.
    view = finder.findRequiredView(source, R.id.fontLayout, "field 'mFontLayout'");
    target.mFontLayout = finder.castView(view, R.id.fontLayout, "field 'mFontLayout'");
    view = finder.findRequiredView(source, R.id.fontExampleView, "field 'mFontExampleView'");
    target.mFontExampleView = finder.castView(view, R.id.fontExampleView, "field 'mFontExampleView'");
    view = finder.findRequiredView(source, R.id.fontSizeSeek, "field 'mSizeSeekBar'");
    target.mSizeSeekBar = finder.castView(view, R.id.fontSizeSeek, "field 'mSizeSeekBar'");
  }

  @Override
  public void unbind(T target) {
    target.mFontLayout = null;
    target.mFontExampleView = null;
    target.mSizeSeekBar = null;
  }
}
