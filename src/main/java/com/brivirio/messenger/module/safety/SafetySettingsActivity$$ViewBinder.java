/*
 * Wires the nine @Bind fields of SafetySettingsActivity to views found by id in the source. Four
 * of them are cast to SettingsItemView and five to SettingsCompoundItemView. It also attaches
 * click listeners that call the activity's blocked contacts and public key handlers. unbind nulls
 * only the fields.
 */
package com.brivirio.messenger.module.safety;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.SettingsItemView;

public class SafetySettingsActivity$$ViewBinder<T extends SafetySettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.settingsSafetyShowLastOnline, "field 'mShowLastOnline'");
    target.mShowLastOnline = (SettingsItemView) finder.castView(view, R.id.settingsSafetyShowLastOnline, "field 'mShowLastOnline'");
    view = finder.findRequiredView(source, R.id.settingsSafetyViewProfilePicture, "field 'mViewProfilePicture'");
    target.mViewProfilePicture = (SettingsItemView) finder.castView(view, R.id.settingsSafetyViewProfilePicture, "field 'mViewProfilePicture'");
    view = finder.findRequiredView(source, R.id.settingsSafetyShowStatus, "field 'mShowStatus'");
    target.mShowStatus = (SettingsItemView) finder.castView(view, R.id.settingsSafetyShowStatus, "field 'mShowStatus'");
    // This description names both the field and the method, because this one view is stored in
    // mBlockedContacts and also receives the click handler.
    view = finder.findRequiredView(source, R.id.settingsSafetyBlockedContacts, "field 'mBlockedContacts' and method 'onBlockedContactsClick'");
    target.mBlockedContacts = (SettingsItemView) finder.castView(view, R.id.settingsSafetyBlockedContacts, "field 'mBlockedContacts'");
    // DebouncingOnClickListener drops a click that arrives before the previous click on any
    // debounced view has finished being handled, so a quick double tap opens the blocked contacts
    // screen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBlockedContactsClick();
      }
    });
    view = finder.findRequiredView(source, R.id.settingsSafetyDeliveryConfirmation, "field 'mRDeliveryConfirmation'");
    target.mRDeliveryConfirmation = (SettingsCompoundItemView) finder.castView(view, R.id.settingsSafetyDeliveryConfirmation, "field 'mRDeliveryConfirmation'");
    view = finder.findRequiredView(source, R.id.settingsSafetyShowWritesStatus, "field 'mShowWritesStatus'");
    target.mShowWritesStatus = (SettingsCompoundItemView) finder.castView(view, R.id.settingsSafetyShowWritesStatus, "field 'mShowWritesStatus'");
    view = finder.findRequiredView(source, R.id.settingsSafetyPinProtection, "field 'mPinProtection'");
    target.mPinProtection = (SettingsCompoundItemView) finder.castView(view, R.id.settingsSafetyPinProtection, "field 'mPinProtection'");
    view = finder.findRequiredView(source, R.id.settingsSafetyLinkPreviews, "field 'mLinkPreviews'");
    target.mLinkPreviews = (SettingsCompoundItemView) finder.castView(view, R.id.settingsSafetyLinkPreviews, "field 'mLinkPreviews'");
    view = finder.findRequiredView(source, R.id.settingsSafetyBlockNotContact, "field 'mBlockNotContact'");
    target.mBlockNotContact = (SettingsCompoundItemView) finder.castView(view, R.id.settingsSafetyBlockNotContact, "field 'mBlockNotContact'");
    // The public key row has no field. It is looked up only to attach its click handler, but
    // findRequiredView still needs it to be present in the layout.
    view = finder.findRequiredView(source, R.id.settingsSafetyPublicKey, "method 'onViewProfilePublicKeyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewProfilePublicKeyClick();
      }
    });
  }

  /**
   * Clears the nine fields. The views keep their click listeners, and the public key row has no
   * field to clear.
   */
  @Override
  public void unbind(T target) {
    target.mShowLastOnline = null;
    target.mViewProfilePicture = null;
    target.mShowStatus = null;
    target.mBlockedContacts = null;
    target.mRDeliveryConfirmation = null;
    target.mShowWritesStatus = null;
    target.mPinProtection = null;
    target.mLinkPreviews = null;
    target.mBlockNotContact = null;
  }
}
