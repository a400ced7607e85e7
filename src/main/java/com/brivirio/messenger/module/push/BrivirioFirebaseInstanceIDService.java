/*
 * Receives push token refreshes and hands the new token to sendRegistrationToServer. That method
 * stores the token in the settings and calls the profile manager's update-if-needed step, but only
 * when the token is non-null and a login and password are both stored. The method is static, so it
 * can be called from outside the refresh callback, and it reaches shared state through the
 * application's CoreService.
 */
package com.brivirio.messenger.module.push;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.core.CoreService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.slf4j.Logger;

public class BrivirioFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static Logger logger = LoggerProvider.getLogger(BrivirioFirebaseInstanceIDService.class);

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        logger.debug("Refreshed token");
        sendRegistrationToServer(refreshedToken);
    }

    public static void sendRegistrationToServer(String token) {
        logger.debug("sendRegistrationToServer");
        if (token == null) {
            logger.error("sendRegistrationToServer token is null");
            return;
        }

        if (!isHasLoginPassword()) {
            logger.error("no login and password, skip");
            return;
        }

        CoreService coreService = BriviRioApplication.getInstance().getCoreService();
        // The token is saved and the second setting is reset to false before
        // updateMyFirebaseTokenIfNeed runs, so that call sees both new values.
        coreService.getSettingsHelperPref().setSetting("KEY_PUSH_TOKEN", token);
        coreService.getSettingsHelperPref().setSetting("KEY_PUSH_TOKEN_SENT_PLACEHOLDER_1.4.358", false);
        coreService.getProfileManager().updateMyFirebaseTokenIfNeed();
    }

    private static boolean isHasLoginPassword() {
        CoreService coreService = BriviRioApplication.getInstance().getCoreService();
        String login = coreService.getSettingsHelperPref().getSetting("my_phone", "");
        String password = coreService.getTokenKeeper().getPassword();
        // A missing phone setting reads as an empty string, so an absent login or an empty
        // password makes this false.
        return !(login.isEmpty() || password.isEmpty());
    }
}
