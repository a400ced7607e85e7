/*
 * Compares a hard-coded client version with the soft and forced minimum versions reported by the
 * server and opens the update screen when needed. checkVersion stores the server values in
 * preferences, and showUpdateInfo and isForceUpdate read them back from there. The same manager
 * also resolves the user's own hash from the stored phone and password. It first does this in
 * allManagersCreated and again on every connect.
 */
package com.brivirio.messenger.core.manager;

import android.content.Intent;

import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.APIFacade;
import com.brivirio.messenger.common.server.facade.impl.StringResultResponse;
import com.brivirio.messenger.common.server.facade.impl.chat.APIVersionResponse;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.update.ComparableVersion;
import com.brivirio.messenger.module.update.UpdateActivity;
import com.brivirio.messenger.utils.StringUtils;

public class UpdateManager extends BaseManager {

    /**
     * The version of this build that every comparison below is made against; it must be raised
     * with each release.
     */
    private final ComparableVersion CLIENT_VERSION = new ComparableVersion("1.4.358");
    private final APIFacade mApiFacade;

    private ConnectionManager mConnectionManager;
    private SettingsHelperPref mSettingsHelperPref;

    public UpdateManager(CoreService coreService) {
        super(coreService);
        this.mApiFacade = mCoreService.getApiFacade();
    }

    @Override
    public void allManagersCreated() {
        mConnectionManager = mCoreService.getConnectionManager();
        mSettingsHelperPref = mCoreService.getSettingsHelperPref();
        // Passing false only caches the server's versions; it does not open a screen at startup.
        checkVersion(false);
        updateUserHashUpdate();
    }

    @Override
    public void onConnected() {
        super.onConnected();
        updateUserHashUpdate();
        // This runs right after the hash request is issued, and that result arrives through a
        // callback, so the hash can still be blank here. In that case the contacts are refreshed
        // from the phone book.
        if (StringUtils.isBlank(mSettingsHelperPref.getSetting("my_hash", ""))) {
            mCoreService.getContactsManager().updateFromPhoneBook();
        }
    }

    /**
     * Does nothing once a hash is stored, or while the phone number or password is blank. Being
     * synchronized keeps two callers on this object from both passing the blank check together,
     * though the callback itself may arrive later.
     */
    public synchronized void updateUserHashUpdate() {

        if (StringUtils.isBlank(mSettingsHelperPref.getSetting("my_hash", ""))) {

            final String phoneNumber = mSettingsHelperPref.getSetting("my_phone", "");
            final String pass = mCoreService.getTokenKeeper().getPassword();
            if (StringUtils.isNotBlank(phoneNumber) && StringUtils.isNotBlank(pass)) {
                mApiFacade.resolveHash(phoneNumber, pass, new FacadeCallback<StringResultResponse>() {
                    @Override
                    public void onSuccess(StringResultResponse data) {
                        mSettingsHelperPref.setSetting("my_hash", data.getResult());

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("Error while resolve my hash", e);
                    }
                });

            }
        }
    }

    /**
     * Preferences are written only when both the soft and forced versions are non-blank, so a
     * partial server answer leaves the earlier values in place.
     */
    public void checkVersion(final boolean isNeedOpenUpdateScreen) {

        mApiFacade.checkApiVersion(new FacadeCallback<APIVersionResponse>() {
            @Override
            public void onSuccess(final APIVersionResponse data) {

                final String version = data.getSoftFrom();
                final String forceVersion = data.getForceFrom();
                logger.debug("checkVersion version {}, forceVersion {}", version, forceVersion);

                if (StringUtils.isNotBlank(version) && StringUtils.isNotBlank(forceVersion)) {

                    mSettingsHelperPref.setSetting("app_available_version", version);
                    mSettingsHelperPref.setSetting("app_force_from_version", forceVersion);

                    if (isNeedOpenUpdateScreen) {
                        showUpdateInfo();
                    }
                }

            }

            @Override
            public void onError(Throwable e) {
                logger.error("Error when check version", e);
            }
        });

    }

    /**
     * Builds on the versions cached by checkVersion. Nothing happens if the update screen is
     * already showing.
     */
    public void showUpdateInfo() {

        if (UpdateActivity.isDisplaying()) {
            return;
        }


        final String version = mSettingsHelperPref.getSetting("app_available_version", "");
        final String forceVersionString = mSettingsHelperPref.getSetting("app_force_from_version", "");


        final ComparableVersion availableVersion = new ComparableVersion(version);
        final ComparableVersion forceVersion = new ComparableVersion(forceVersionString);


        final boolean isNeedUpdate = CLIENT_VERSION.compareTo(availableVersion) < 0;
        final boolean forceUpdate = CLIENT_VERSION.compareTo(forceVersion) < 0;

        // Below the forced version, the connection is dropped before the screen opens.
        if (forceUpdate) {
            mConnectionManager.forceDisconnect(false);
        }

        if (isNeedUpdate || forceUpdate) {

            String lastShownVersion = mSettingsHelperPref.getSetting("app_last_shown_version", "");
            // A soft update is offered once per available version. If "app_last_shown_version"
            // already equals it, nothing is shown, while a forced update is shown every time.
            if (StringUtils.isNotBlank(lastShownVersion) && !forceUpdate && lastShownVersion.equals(version)) {
                return;
            }
            Intent intent = UpdateActivity.prepareFor(getContext(), forceUpdate, version);
            // NEW_TASK allows the start from a context that need not be an activity; in the forced
            // case CLEAR_TASK also clears the existing task, leaving only the update screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (forceUpdate) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            getContext().startActivity(intent);

            // Recorded after the launch so the once-per-version check above can suppress the next
            // soft prompt.
            mSettingsHelperPref.setSetting("app_last_shown_version", version);
        }

    }

    /**
     * Uses the same comparison as showUpdateInfo, against the last forced version that
     * checkVersion stored.
     */
    public boolean isForceUpdate() {
        final String forceVersionString = mSettingsHelperPref.getSetting("app_force_from_version", "");
        final ComparableVersion forceVersion = new ComparableVersion(forceVersionString);
        return CLIENT_VERSION.compareTo(forceVersion) < 0;
    }
}
