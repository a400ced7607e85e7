/*
 * Wires DesignSettingsActivity's layout to its fields and click handlers, and
 * ButterKnife.bind(this) in the activity's onCreate reaches it. bind looks up each required view
 * by id, casts it into the matching field and attaches debounced click listeners for the
 * color-generation and font rows. unbind sets the five fields back to null.
 */
package com.brivirio.messenger.module.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.SettingsItemView;

public class DesignSettingsActivity$$ViewBinder<T extends DesignSettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each description string names the field or method in the error ButterKnife raises when the
    // id is missing from the layout or the view has the wrong type.
    view = finder.findRequiredView(source, R.id.settingsDesignBubbles, "field 'mBubbles'");
    target.mBubbles = finder.castView(view, R.id.settingsDesignBubbles, "field 'mBubbles'");
    view = finder.findRequiredView(source, R.id.settingsDesignStandard, "field 'mStandard'");
    target.mStandard = finder.castView(view, R.id.settingsDesignStandard, "field 'mStandard'");
    view = finder.findRequiredView(source, R.id.settingsDesignBusiness, "field 'mBusiness'");
    target.mBusiness = finder.castView(view, R.id.settingsDesignBusiness, "field 'mBusiness'");
    view = finder.findRequiredView(source, R.id.settingsDesignHaloEffect, "field 'mHaloEffect'");
    target.mHaloEffect = finder.castView(view, R.id.settingsDesignHaloEffect, "field 'mHaloEffect'");
    view = finder.findRequiredView(source, R.id.settingsDesignColorGeneration, "field 'mColorGeneration' and method 'onChangeColorGenerationClick'");
    target.mColorGeneration = finder.castView(view, R.id.settingsDesignColorGeneration, "field 'mColorGeneration'");
    // The activity's onPostCreate later sets its own click listener on this same view, which
    // replaces this one. After setup, a click on the color row therefore opens the color dialog
    // rather than calling onChangeColorGenerationClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeColorGenerationClick();
      }
    });
    // The font row binds only a click method and no field, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.settingsDesignFont, "method 'onFontClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFontClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mBubbles = null;
    target.mStandard = null;
    target.mBusiness = null;
    target.mHaloEffect = null;
    target.mColorGeneration = null;
  }
}
