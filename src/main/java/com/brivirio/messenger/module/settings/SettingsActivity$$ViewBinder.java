/*
 * Connects nine rows of the settings screen to their click handlers on SettingsActivity. bind
 * looks up each row by id in the source and attaches a DebouncingOnClickListener that calls the
 * matching target method. The single local view is reused for each row in turn. No fields are
 * assigned on the target, so unbind has nothing to release.
 */
package com.brivirio.messenger.module.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class SettingsActivity$$ViewBinder<T extends SettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // Reused for every lookup; each listener captures only the final target, not this variable, so
    // reassigning it does not change the handlers already attached.
    View view;
    // findRequiredView fails with an error if the id is absent from the inflated layout, and the
    // description string names the handler in that error; the row is never silently left unwired.
    view = finder.findRequiredView(source, R.id.settingsAccount, "method 'onAccountClick'");
    // DebouncingOnClickListener ignores a click that arrives while a previous click is still being
    // handled, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAccountClick();
      }
    });
    view = finder.findRequiredView(source, R.id.settingsMediaMemory, "method 'onMediaMemoryClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMediaMemoryClick();
      }
    });
    // The handler name ooNotificationsClick is used exactly as declared on SettingsActivity; the
    // binder and the activity method must keep the same name for this call to compile.
    view = finder.findRequiredView(source, R.id.settingsNotifications, "method 'ooNotificationsClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.ooNotificationsClick();
      }
    });
    view = finder.findRequiredView(source, R.id.settingsNetworkInfo, "method 'onNetworkInfoClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNetworkInfoClick();
      }
    });
    view = finder.findRequiredView(source, R.id.settingsDesign, "method 'onDesignClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDesignClick();
      }
    });
    view = finder.findRequiredView(source, R.id.settingsSafety, "method 'onSafetyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSafetyClick();
      }
    });
    view = finder.findRequiredView(source, R.id.settingsDoNotDisturb, "method 'onDoNotDisturbClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoNotDisturbClick();
      }
    });
    view = finder.findRequiredView(source, R.id.settingsLanguage, "method 'onLanguageClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLanguageClick();
      }
    });
    view = finder.findRequiredView(source, R.id.settingsBackup, "method 'onBackupClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackupClick();
      }
    });
  }

  /**
   * Empty because bind keeps no view references on the target that would need clearing.
   */
  @Override
  public void unbind(T target) {
  }
}
