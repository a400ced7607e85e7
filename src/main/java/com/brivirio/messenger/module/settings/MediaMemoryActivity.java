/*
 * Serves as a menu screen for media storage options. After its layout is bound, the auto-download
 * row opens MediaSettingsActivity and the gallery row opens MediaGalleryActivity, both through
 * openActivity.
 */
package com.brivirio.messenger.module.settings;

import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;

public class MediaMemoryActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_setting);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.settings_media_memory);
    }

    /**
     * The generated binder in the same package calls these handlers directly, which is why they
     * cannot be private.
     */
    @OnClick(R.id.settingsMediaAutoDownload)
    protected void onMediaDownloadClick() {
        openActivity(MediaSettingsActivity.class);
    }

    @OnClick(R.id.settingsMediaGalerie)
    protected void onMediaGalleryClick() {
        openActivity(MediaGalleryActivity.class);
    }
}
