package com.brivirio.messenger.module.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.Profile;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.UpdateManager;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.signin.SignInActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.StringUtils;

/**
 * Start-up screen. Opens a bubble passed in the intent, or routes to profile filling,
 * the main screen or sign-in.
 */
public class SplashActivity extends BaseActivity {


    public static final String INTENT_ARG_BUBBLE    = "bubble_id_to_open";
    public static final String INTENT_ARG_UPDATE_DB_ENTITIES = "need_update_db_entities";

    private SettingsHelperPref mSettingsHelperPref;
    private UpdateManager mUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mUpdateManager = getCoreService().getUpdateManager();
        mSettingsHelperPref = getCoreService().getSettingsHelperPref();

        // During a forced update, auto-connect is turned off and the OneSignal tag is not sent.
        if (mUpdateManager.isForceUpdate()) {
            setIsNeedAutoConnect(false);
        } else {
            ((BriviRioApplication)getApplication()).oneSignalSendTag();
        }

        // update languages
        if (getIntent().getBooleanExtra(INTENT_ARG_UPDATE_DB_ENTITIES, false)) {
            getCoreService().getLanguageManager().updateEntitiesInDB();
        }

        AndroidUtil.addNewAccount(SplashActivity.this);
        getCoreService().getStickerManager().updateStickers();
    }

    @Override
    protected boolean isNeedShowUpdateAtThisScreen() {
        return false;
    }

    /**
     * Guards the delayed routing so only one is pending at a time, even across instances. A resume
     * within the 300 ms window posts nothing new. It is cleared once the routing has run or when
     * the screen pauses.
     */
    private static volatile boolean sInit = false;

    private final Handler mHandler = new Handler();

    @Override
    protected void onPause() {
        super.onPause();
        // Drop the pending routing; the next resume posts it again.
        mHandler.removeCallbacksAndMessages(null);
        sInit = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mUpdateManager.checkVersion(true);

        // open the bubble passed in the intent, if any
        Long bubbleId = getIntent().getLongExtra(INTENT_ARG_BUBBLE, -1);
        // A value of -1 is the default for a missing extra. Opening a bubble skips the sInit guard
        // and the delayed routing entirely.
        if (bubbleId != -1) {
            startActivity(
                    BaseChatActivity.prepareFor(this,
                            getCoreService().getBubbleManager().load(bubbleId)));
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        if (sInit) {
            return;
        }
        sInit = true;

        // The Handler is bound to the main looper because the activity is created on the main
        // thread. The routing order is profile filling, then main screen, then sign-in.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final SplashActivity thisActivity = SplashActivity.this;

                if (isNeedFillProfile()) {
                    Intent intent = SignInActivity.prepareToFillProfile(thisActivity);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                } else if (isHasLoginPassword()) {
                    if (PermissionUtil.isCanReadContacts(thisActivity)) {
                        getCoreService().getContactsManager().updateFromPhoneBook();
                    }

                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, SignInActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }

                // Cleared so that a later launch of the splash screen can route again.
                sInit = false;
            }
        }, 300);
    }

    /**
     * <p>Check whether the profile exists but has no nickname yet.</p>
     */
    private Boolean isNeedFillProfile() {
        Profile my = getCoreService().getProfileManager().getMyProfile();
        // A missing or blank profile never triggers profile filling. Only an existing profile with
        // a blank nickname does.
        return my != null && !my.isBlank() && StringUtils.isBlank(my.getNickname());
    }

    /**
     * <p>Check whether phone and password are saved locally</p>
     */
    private boolean isHasLoginPassword() {
        String myPhone = mSettingsHelperPref.getSetting("my_phone", "");
        String myPassword = getCoreService().getTokenKeeper().getPassword();

        // Both values must be non-empty. The phone falls back to "" when it was never saved.
        return ! myPhone.isEmpty() && ! myPassword.isEmpty();
    }
}
