/*
 * Safety and privacy settings screen, where some rows are stored on the server and others are
 * local toggles. onCreate disables the server-backed rows and requests the user config, and its
 * callback enables them and fills their subtitles. A scope picked in ContactScopeDialog comes back
 * through onSelect under a request code, is saved to the server, and the row is redrawn from the
 * UserConfig the server returns. Pin and public key dialogs report back through the button
 * callbacks, again keyed by request code. The activity is registered on the event bus only between
 * onStart and onStop.
 */
package com.brivirio.messenger.module.safety;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.ContactScope;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.response.UserConfig;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;
import com.brivirio.messenger.common.ui.SelectCallback;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.SettingsItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.common.ui.dialog.YesNoDialog;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.security.SecurityManager;
import com.brivirio.messenger.module.contact.blocked.BlockedContactsActivity;
import com.brivirio.messenger.module.lock.PinLockerImpl;
import com.brivirio.messenger.module.safety.pin.PinEditDialog;
import com.brivirio.messenger.module.safety.publickey.PublicKeyDialog;
import com.brivirio.messenger.module.settings.contact.ContactScopeDialog;
import com.brivirio.messenger.utils.CommonUtil;

import java.io.IOException;
import java.net.UnknownHostException;

public class SafetySettingsActivity extends BaseSettingsActivity implements SelectCallback<ContactScope>, AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * Request codes tell the shared callbacks apart: 1 to 3 come back through onSelect and 4 to 6
     * through the dialog button handlers, so every value must stay distinct.
     */
    private static final int REQUEST_CODE_SELECT_SCOPE_LAST_ONLINE = 1;
    private static final int REQUEST_CODE_SELECT_SCOPE_VIEW_PICTURE = 2;
    private static final int REQUEST_CODE_SELECT_SCOPE_SHOW_STATUS = 3;
    private static final int REQUEST_CODE_ADD_PIN = 4;
    private static final int REQUEST_CODE_PUBLIC_KEY = 5;
    private static final int REQUEST_CODE_PUBLIC_KEY_CREATE = 6;
    /**
     * Tag used only for ContactScopeDialog; the other dialogs here are shown without a tag.
     */
    private static final String TAG_DIALOG = "dialog";

    @Bind(R.id.settingsSafetyShowLastOnline)
    protected SettingsItemView mShowLastOnline;
    @Bind(R.id.settingsSafetyViewProfilePicture)
    protected SettingsItemView mViewProfilePicture;
    @Bind(R.id.settingsSafetyShowStatus)
    protected SettingsItemView mShowStatus;
    @Bind(R.id.settingsSafetyBlockedContacts)
    protected SettingsItemView mBlockedContacts;
    @Bind(R.id.settingsSafetyDeliveryConfirmation)
    protected SettingsCompoundItemView mRDeliveryConfirmation;
    @Bind(R.id.settingsSafetyShowWritesStatus)
    protected SettingsCompoundItemView mShowWritesStatus;

    @Bind(R.id.settingsSafetyPinProtection)
    protected SettingsCompoundItemView mPinProtection;
    @Bind(R.id.settingsSafetyLinkPreviews)
    protected SettingsCompoundItemView mLinkPreviews;
    @Bind(R.id.settingsSafetyBlockNotContact)
    protected SettingsCompoundItemView mBlockNotContact;
    /**
     * Both managers are taken from the core service in onCreate and stay null until then.
     */
    private ContactsManager mContactManager;
    private SecurityManager mSecurityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_safety);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_safety);
        mContactManager = getCoreService().getContactsManager();
        mSecurityManager = getCoreService().getSecurityManager();
        // The switch stays disabled until getUserConfig answers, so it can't be toggled before the
        // server's current value is known.
        mBlockNotContact.setEnabled(false);
        // Every change shows a progress dialog and sends the new value. On success the switch is
        // set to what the server stored, so the screen follows the server's answer rather than the
        // tap.
        mBlockNotContact.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                logger.debug("block not contact change listener {}", isChecked);
                final ProgressDialog progressDialog = getProgressDialog();
                progressDialog.show();
                getCoreService().getApiFacade().saveBlockNotContact(isChecked, new FacadeCallback<UserConfig>() {
                    @Override
                    public void onSuccess(UserConfig result) {
                        // Server callbacks can arrive after the activity has been destroyed, and
                        // this check keeps them from touching its views or dialog; the error path
                        // does the same check inside processError.
                        if (!isDestroyed()) {
                            logger.debug("Not block checked change success, {}", result.isBlockNotContact());
                            progressDialog.cancel();
                            mBlockNotContact.setChecked(result.isBlockNotContact());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        processError(progressDialog, e);
                    }
                });
            }
        });

        // These rows are re-enabled only by the update methods once the config has loaded. If
        // loading fails they stay disabled, and the failure is only logged.
        mShowLastOnline.setEnabled(false);
        mViewProfilePicture.setEnabled(false);
        mShowStatus.setEnabled(false);
        getCoreService().getApiFacade().getUserConfig(new FacadeCallback<UserConfig>() {
            @Override
            public void onSuccess(UserConfig result) {
                if (!isDestroyed()) {
                    mBlockNotContact.setEnabled(true);
                    mBlockNotContact.setChecked(result.isBlockNotContact());
                    updateLastOnline(result.getLastOnlineVisibility());
                    updateViewProfilePicture(result.getAvatarVisibility());
                    updateShowStatus(result.getStatusVisibility());
                }
                // This log line runs even when the activity was already destroyed.
                logger.debug("success load userconfig {}", result);
            }

            @Override
            public void onError(Throwable e) {
                logger.error("Error when load user config", e);
            }
        });
    }

    /**
     * Enables the row, shows the scope's name as its subtitle and replaces its click listener with
     * one that captures this scope, so the dialog opens on the last value the server confirmed.
     * For example, after a save, onSelect calls this again with the returned scope, and the next
     * click starts from that scope.
     */
    private void updateLastOnline(final ContactScope contactScope) {
        mShowLastOnline.setEnabled(true);
        showScope(mShowLastOnline, contactScope);
        mShowLastOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogFor(
                        R.string.settings_safety_show_last_online,
                        R.string.settings_safety_show_last_online_hint,
                        contactScope,
                        REQUEST_CODE_SELECT_SCOPE_LAST_ONLINE);
            }
        });
    }

    /**
     * Same pattern as updateLastOnline, but for status visibility; the dialog reports back under
     * REQUEST_CODE_SELECT_SCOPE_SHOW_STATUS.
     */
    private void updateShowStatus(final ContactScope contactScope) {
        mShowStatus.setEnabled(true);
        showScope(mShowStatus, contactScope);
        mShowStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogFor(
                        R.string.settings_safety_show_status,
                        R.string.settings_safety_show_status_hint,
                        contactScope,
                        REQUEST_CODE_SELECT_SCOPE_SHOW_STATUS);
            }
        });
    }

    /**
     * Same pattern for avatar visibility, keyed by REQUEST_CODE_SELECT_SCOPE_VIEW_PICTURE.
     */
    private void updateViewProfilePicture(final ContactScope contactScope) {
        mViewProfilePicture.setEnabled(true);
        showScope(mViewProfilePicture, contactScope);
        mViewProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogFor(
                        R.string.settings_safety_view_profile_picture,
                        R.string.settings_safety_view_profile_picture_hint,
                        contactScope,
                        REQUEST_CODE_SELECT_SCOPE_VIEW_PICTURE);
            }
        });
    }

    /**
     * Shared failure path for every server save here. If the activity still exists, it cancels the
     * progress dialog and then picks a message by exception type. UnknownHostException is itself
     * an IOException, so both of the first two branches show the need-internet message. Any other
     * error shows a toast with the exception's message.
     */
    private void processError(ProgressDialog dialog, Throwable e) {
        if (!isDestroyed()) {
            dialog.cancel();
            if (e instanceof UnknownHostException) {
                CommonUtil.showNeedInternet(this);
            } else if (e instanceof IOException) {
                CommonUtil.showNeedInternet(this);
            } else {
                Toast.makeText(this, "Error while save not block " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate, after onCreate has bound the views, so the fields are set by the
        // time these local toggles are initialised with their keys and default true.
        initSettingsCompound(mRDeliveryConfirmation, "real_replay", true);
        initSettingsCompound(mShowWritesStatus, "show_write_status", true);
        initSettingsCompound(mLinkPreviews, "link_previews", true);
        initPinProtection();
        updateView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with the unregistration in onStop, so the activity sits on
        // the bus only while it is started.
        getCoreService().getEventBus().register(this);
    }

    @Override
    protected void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the blocked contact count every time the screen returns, for example after
        // contacts were unblocked in BlockedContactsActivity.
        updateUnblockedContactsTitle();
    }

    /**
     * Sets the switch from whether a pin lock exists. It runs again from both button callbacks for
     * REQUEST_CODE_ADD_PIN, so the switch matches the outcome of the pin dialog whichever button
     * closed it, and each call replaces the listener.
     */
    private void initPinProtection() {
        Boolean hasPin = PinLockerImpl.getInstance(
                getApplicationContext())
                .hasPinLock();
        mPinProtection.setChecked(hasPin);

        mPinProtection.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change in either direction opens the same pin dialog. Because it isn't
                // cancelable, it closes through its buttons, whose callbacks with
                // REQUEST_CODE_ADD_PIN resync the switch.
                PinEditDialog dialog = PinEditDialog.newInstance(getApplicationContext(), REQUEST_CODE_ADD_PIN);
                dialog.setCancelable(false);
                if (!dialog.isAdded()) {
                    dialog.show(getSupportFragmentManager(), null);
                }
            }
        });
    }

    private void updateView() {
        updateUnblockedContactsTitle();
    }

    private void updateUnblockedContactsTitle() {
        // The count is shown as a plain number, for example 3 blocked contacts gives the subtitle
        // "3".
        String countString = String.valueOf(mContactManager.getBlockedContactCount());
        mBlockedContacts.setSubtitle(countString);
    }

    private void showScope(SettingsItemView itemView, ContactScope contactScope) {
        itemView.setSubtitle(getString(contactScope.getNameResId()));
    }

    /**
     * Shows the user's own public key in a dialog. That dialog's second button, reported as
     * REQUEST_CODE_PUBLIC_KEY, leads to the confirmation for creating a new key.
     */
    @OnClick(R.id.settingsSafetyPublicKey)
    protected void onViewProfilePublicKeyClick() {
        String publicKey = getCoreService().getProfileManager().getMyProfile().getPublicKey();
        PublicKeyDialog dialog = PublicKeyDialog.newInstance(REQUEST_CODE_PUBLIC_KEY, publicKey);
        dialog.show(getSupportFragmentManager(), null);
    }

    @OnClick(R.id.settingsSafetyBlockedContacts)
    protected void onBlockedContactsClick() {
        startActivity(new Intent(this, BlockedContactsActivity.class));
    }

    /**
     * The scope the user chooses comes back to onSelect with this same requestCode, and that code
     * decides which setting gets saved.
     */
    private void showDialogFor(int titleRes, int captionRes, ContactScope contactScope, final int requestCode) {
        ContactScopeDialog dialog = ContactScopeDialog.newInstance(titleRes, captionRes, contactScope, requestCode);
        dialog.show(getSupportFragmentManager(), TAG_DIALOG);
    }

    @Override
    public void onSelect(final int requestCode, final ContactScope contactScope) {
        // Declared once for all cases, and final so that each anonymous callback can capture the
        // dialog it has to cancel.
        final ProgressDialog progressDialog;
        switch (requestCode) {
            case REQUEST_CODE_SELECT_SCOPE_LAST_ONLINE:
                logger.debug("save online {}", contactScope);
                progressDialog = getProgressDialog();
                progressDialog.show();
                getCoreService().getApiFacade().saveShowLastOnline(contactScope, new FacadeCallback<UserConfig>() {
                    @Override
                    public void onSuccess(UserConfig result) {
                        if (!isDestroyed()) {
                            logger.debug("save last online , {}", result.getLastOnlineVisibility());
                            progressDialog.cancel();
                            updateLastOnline(result.getLastOnlineVisibility());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        processError(progressDialog, e);
                    }
                });
                break;
            case REQUEST_CODE_SELECT_SCOPE_SHOW_STATUS:
                logger.debug("save show status visibility {}", contactScope);
                progressDialog = getProgressDialog();
                progressDialog.show();
                getCoreService().getApiFacade().saveStatusVisibility(contactScope, new FacadeCallback<UserConfig>() {
                    @Override
                    public void onSuccess(UserConfig result) {
                        if (!isDestroyed()) {
                            logger.debug("save show status visibility , {}", result.getStatusVisibility());
                            progressDialog.cancel();
                            updateShowStatus(result.getStatusVisibility());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        processError(progressDialog, e);
                    }
                });
                break;
            case REQUEST_CODE_SELECT_SCOPE_VIEW_PICTURE:
                logger.debug("save profile picture visibility {}", contactScope);
                progressDialog = getProgressDialog();
                progressDialog.show();
                getCoreService().getApiFacade().saveAvatarVisibility(contactScope, new FacadeCallback<UserConfig>() {
                    @Override
                    public void onSuccess(UserConfig result) {
                        if (!isDestroyed()) {
                            logger.debug("save profile picture visibility , {}", result.getAvatarVisibility());
                            progressDialog.cancel();
                            updateViewProfilePicture(result.getAvatarVisibility());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        processError(progressDialog, e);
                    }
                });
                break;
        }
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle args) {

    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle args) {
        switch (requestCode) {
            case REQUEST_CODE_ADD_PIN:
                initPinProtection();
                break;

        }
    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle args) {
        switch (requestCode) {
            case REQUEST_CODE_ADD_PIN:
                initPinProtection();
                break;
            case REQUEST_CODE_PUBLIC_KEY:
                YesNoDialog dialog = YesNoDialog
                        .newInstance(
                                R.string.public_key_create_dialog_title,
                                R.string.public_key_create_dialog_subtitle,
                                REQUEST_CODE_PUBLIC_KEY_CREATE);
                dialog.show(getSupportFragmentManager(), null);
                break;
            case REQUEST_CODE_PUBLIC_KEY_CREATE:
                mSecurityManager.generatePairKeysWithSave();
                break;
        }
    }
}
