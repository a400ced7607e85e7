/*
 * Shows the settings hub and sends the user to a sub-screen for each row tapped. onCreate inflates
 * the layout, binds the row handlers through ButterKnife, sets up the action bar and title, and
 * fetches the language manager. Most rows go through openActivity, while do-not-disturb and
 * language start a plain Intent. Each time the window focus changes, a one-item FAQ hint anchored
 * to the design row is built and handed to showFaqIfNeed. Of the dialog callbacks, only an
 * extra-view click carrying the language request code does anything: it saves the chosen language
 * and restarts.
 */
package com.brivirio.messenger.module.settings;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.manager.LanguageManager;
import com.brivirio.messenger.module.backup.BackupSettingsActivity;
import com.brivirio.messenger.module.faq.FaqElement;
import com.brivirio.messenger.module.localization.Language;
import com.brivirio.messenger.module.localization.LanguageActivity;
import com.brivirio.messenger.module.safety.SafetySettingsActivity;
import com.brivirio.messenger.module.settings.disturb.DoNotDisturbActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseSettingsActivity implements AbstractDialogFragment.OnDialogButtonClickListener {

    public final static int REQUEST_CODE_DO_NOT_DISTURB = 1;

    /**
     * onExtraViewClick compares against this value to decide that the callback carries a language
     * choice.
     */
    public final static int REQUEST_CODE_LANGUAGE = 2;

    /**
     * Assigned in onCreate and read only in onExtraViewClick, so a dialog callback arriving before
     * onCreate would find it null.
     */
    private LanguageManager mLanguageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must come after setContentView, because the generated binder looks up each row by id in
        // the inflated layout and fails on any id it cannot find.
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_settings);

        mLanguageManager = getCoreService().getLanguageManager();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, whether focus is gained or lost, so the hint list is rebuilt
        // each time; the tag passed to showFaqIfNeed is what separates this hint from others.
        List<FaqElement> faqElements = new ArrayList<>();
        faqElements.add(new FaqElement.Builder()
                .withActivity(this)
                .view(findViewById(R.id.settingsDesign))
                .text(getString(R.string.faq_settings_design))
                .lineSize(90)
                .arrowDirection(1)
                .mirror()
                .build());
        showFaqIfNeed("faq_tag_settings_design", faqElements, 0);
    }

    @OnClick(R.id.settingsAccount)
    protected void onAccountClick() {
        openActivity(AccountSettingsActivity.class);
    }

    @OnClick(R.id.settingsMediaMemory)
    protected void onMediaMemoryClick() {
        openActivity(MediaMemoryActivity.class);
    }

    @OnClick(R.id.settingsNotifications)
    protected void ooNotificationsClick() {
        openActivity(NotificationSettingsActivity.class);
    }

    @OnClick(R.id.settingsNetworkInfo)
    protected void onNetworkInfoClick() {
        openActivity(NetworkInfoActivity.class);
    }

    @OnClick(R.id.settingsDesign)
    protected void onDesignClick() {
        openActivity(DesignSettingsActivity.class);
    }

    @OnClick(R.id.settingsSafety)
    protected void onSafetyClick() {
        openActivity(SafetySettingsActivity.class);
    }

    @OnClick(R.id.settingsDoNotDisturb)
    protected void onDoNotDisturbClick() {
        // Started with a plain Intent instead of openActivity, so whatever openActivity adds
        // beyond starting the screen does not apply here.
        startActivity(new Intent(this, DoNotDisturbActivity.class));
    }

    @OnClick(R.id.settingsLanguage)
    protected void onLanguageClick() {
        startActivity(new Intent(this, LanguageActivity.class));
    }

    @OnClick(R.id.settingsBackup)
    protected void onBackupClick() {
        openActivity(BackupSettingsActivity.class);
    }

    /**
     * Both dialog buttons are ignored on this screen; only the extra-view callback below acts.
     */
    @Override
    public void onButtonOneClick(int requestCode, Bundle data) {
        // no action
    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle data) {
        // no action
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {
        // Any request code other than REQUEST_CODE_LANGUAGE falls through with no action.
        switch (requestCode){
            case REQUEST_CODE_LANGUAGE: {
                // The key must match the one the language dialog writes into its result bundle.
                // For this request code, data is dereferenced without a null check.
                Language selectedLanguage = (Language) data.getSerializable("ARG_KEY_SELECTED_LANGUAGE");
                if (selectedLanguage != null){
                    // The analytics event is sent only for a non-null language, but
                    // saveLanguageAndRestart below is called with whatever was read, null
                    // included.
                    getAnalyticsManager().sendAction("Set language " + selectedLanguage.getShortLocaleName());
                }
                mLanguageManager.saveLanguageAndRestart(selectedLanguage, this);
                break;
            }
        }
    }
}
