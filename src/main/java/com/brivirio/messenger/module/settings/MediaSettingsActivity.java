/*
 * Shows the stored automatic-download type as a subtitle and lets the user change it through
 * AutoDownloadDialog. Clicking the row opens the dialog with the current type. The chosen type
 * returns through onExtraViewClick, which stores it under "download_type" and redraws the subtitle
 * from storage.
 */
package com.brivirio.messenger.module.settings;

import android.os.Bundle;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.DownloadType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;
import com.brivirio.messenger.common.ui.SettingsItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.module.settings.autodownload.AutoDownloadDialog;

public class MediaSettingsActivity extends BaseSettingsActivity implements AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * Passed to the dialog so that its result can be matched; onExtraViewClick handles only this
     * request code.
     */
    private static final int REQUEST_CODE_AUTO_DOWNLOAD = 1;

    @Bind(R.id.settingsMediaAutoDownloadOption)
    protected SettingsItemView mAutoDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_media_download);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_media_download);
        showDownloadType();
    }

    private void showDownloadType() {
        // Settings.DEFAULT_DOWNLOAD_TYPE applies when nothing is stored, so the subtitle is filled
        // even on first use.
        DownloadType type = mSettingsHelper.getSetting("download_type", Settings.DEFAULT_DOWNLOAD_TYPE);
        mAutoDownload.setSubtitle(getString(type.getNameResId()));
    }

    @OnClick(R.id.settingsMediaAutoDownloadOption)
    protected void onAutoDownloadOptionClick() {
        DownloadType type = mSettingsHelper.getSetting("download_type", Settings.DEFAULT_DOWNLOAD_TYPE);
        AutoDownloadDialog.newInstance(type, REQUEST_CODE_AUTO_DOWNLOAD).show(getSupportFragmentManager(), null);
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {
        switch (requestCode) {
            case REQUEST_CODE_AUTO_DOWNLOAD:
                // The chosen type comes back under "arg_key_auto_download_type". It is stored
                // first and then read back by showDownloadType, so the subtitle shows what storage
                // holds.
                DownloadType type = (DownloadType) data.getSerializable("arg_key_auto_download_type");
                mSettingsHelper.setSetting("download_type", type);
                showDownloadType();
                break;
        }
    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle data) {

    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle data) {

    }
}
