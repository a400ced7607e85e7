/*
 * Binds the notification settings views to NotificationSettingsActivity. bind finds ten views by
 * id inside source, casts each to its field type and stores it on the target. The two LED colour
 * items and the two sound items also get debounced click listeners that call the activity's
 * matching handler. unbind nulls the ten fields but leaves the listeners on their views.
 */
package com.brivirio.messenger.module.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.SettingsItemView;

/**
 * The bound T is NotificationSettingsActivity or a subclass, whose non-private fields this binder
 * writes directly.
 */
public class NotificationSettingsActivity$$ViewBinder<T extends com.brivirio.messenger.module.settings.NotificationSettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The first six items are toggles, so each is only located and stored; a missing id aborts
    // binding with the quoted description.
    view = finder.findRequiredView(source, R.id.notificationPopUp, "field 'mPopUp'");
    target.mPopUp = finder.castView(view, R.id.notificationPopUp, "field 'mPopUp'");
    view = finder.findRequiredView(source, R.id.notificationSendMessageSound, "field 'mSendMessageSound'");
    target.mSendMessageSound = finder.castView(view, R.id.notificationSendMessageSound, "field 'mSendMessageSound'");
    view = finder.findRequiredView(source, R.id.notificationSingleEnableScreen, "field 'mSingleScreen'");
    target.mSingleScreen = finder.castView(view, R.id.notificationSingleEnableScreen, "field 'mSingleScreen'");
    view = finder.findRequiredView(source, R.id.notificationSingleUseVibrator, "field 'mSingleVibrator'");
    target.mSingleVibrator = finder.castView(view, R.id.notificationSingleUseVibrator, "field 'mSingleVibrator'");
    view = finder.findRequiredView(source, R.id.notificationGroupEnableScreen, "field 'mGroupScreen'");
    target.mGroupScreen = finder.castView(view, R.id.notificationGroupEnableScreen, "field 'mGroupScreen'");
    view = finder.findRequiredView(source, R.id.notificationGroupUseVibrator, "field 'mGroupVibrator'");
    target.mGroupVibrator = finder.castView(view, R.id.notificationGroupUseVibrator, "field 'mGroupVibrator'");
    // The same view feeds both a field and a click handler, so the description names both. The
    // field is cast and stored before the listener is attached.
    view = finder.findRequiredView(source, R.id.notificationSingleLedColor, "field 'mSingleLedColor' and method 'onSingleLedClick'");
    target.mSingleLedColor = finder.castView(view, R.id.notificationSingleLedColor, "field 'mSingleLedColor'");
    // The debounced click forwards to onSingleLedClick; the view argument p0 is unused, as in the
    // other three listeners.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onSingleLedClick();
      }
    });
    view = finder.findRequiredView(source, R.id.notificationGroupLedColor, "field 'mGroupLedColor' and method 'onGroupLedClick'");
    target.mGroupLedColor = finder.castView(view, R.id.notificationGroupLedColor, "field 'mGroupLedColor'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onGroupLedClick();
      }
    });
    view = finder.findRequiredView(source, R.id.notificationSingleSound, "field 'mSingleSound' and method 'onSingleSoundClick'");
    target.mSingleSound = finder.castView(view, R.id.notificationSingleSound, "field 'mSingleSound'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onSingleSoundClick();
      }
    });
    view = finder.findRequiredView(source, R.id.notificationGroupSound, "field 'mGroupSound' and method 'onGroupSoundClick'");
    target.mGroupSound = finder.castView(view, R.id.notificationGroupSound, "field 'mGroupSound'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onGroupSoundClick();
      }
    });
  }

  /**
   * Only the ten fields are cleared; the four click listeners remain on the views.
   */
  @Override public void unbind(T target) {
    target.mPopUp = null;
    target.mSendMessageSound = null;
    target.mSingleScreen = null;
    target.mSingleVibrator = null;
    target.mGroupScreen = null;
    target.mGroupVibrator = null;
    target.mSingleLedColor = null;
    target.mGroupLedColor = null;
    target.mSingleSound = null;
    target.mGroupSound = null;
  }
}
