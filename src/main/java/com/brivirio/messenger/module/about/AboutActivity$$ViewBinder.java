/*
 * Connects AboutActivity's views and handlers. bind fills the version and copy-database fields,
 * attaches click handlers for copying the database, tapping the logo and opening the license, and
 * adds a long-click handler on the logo. unbind nulls only the two fields, and the listeners stay
 * on the views.
 */
package com.brivirio.messenger.module.about;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class AboutActivity$$ViewBinder<T extends com.brivirio.messenger.module.about.AboutActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.appVersion, "field 'mAppVersionView'");
    target.mAppVersionView = (TextView) finder.castView(view, R.id.appVersion, "field 'mAppVersionView'");
    view = finder.findRequiredView(source, R.id.copy_db_to_sdcard, "field 'mCopyDbToSdCard' and method 'copyAppDbToExternalStorage'");
    target.mCopyDbToSdCard = (TextView) finder.castView(view, R.id.copy_db_to_sdcard, "field 'mCopyDbToSdCard'");
    // ButterKnife's debouncing listener drops a click that arrives right after another debounced
    // click, so a quick double tap starts one copy.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.copyAppDbToExternalStorage();
      }
    });
    view = finder.findRequiredView(source, R.id.aboutLogo, "method 'onAboutClick' and method 'onAboutLongClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAboutClick();
      }
    });
    // A plain long-click listener that is not debounced; its return value comes straight from
    // onAboutLongClick, which decides whether the long press is consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View p0) {
        return target.onAboutLongClick();
      }
    });
    view = finder.findRequiredView(source, R.id.license, "method 'license'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.license();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mAppVersionView = null;
    target.mCopyDbToSdCard = null;
  }
}
