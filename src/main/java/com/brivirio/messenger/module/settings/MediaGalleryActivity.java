/*
 * Shows the stored media-in-gallery choice as a row subtitle and lets the user change it through
 * MediaGalleryDialog. A click opens the dialog with the current value and
 * REQUEST_CODE_AUTO_DOWNLOAD. The dialog's result arrives in onExtraViewClick, which logs it to
 * analytics, stores it under "media_in_gallery" and redraws the subtitle.
 */
package com.brivirio.messenger.module.settings;

import android.os.Bundle;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.MediaGalleryType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;
import com.brivirio.messenger.common.ui.SettingsItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.module.settings.gallery.MediaGalleryDialog;

public class MediaGalleryActivity extends BaseSettingsActivity implements AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * Request code given to the gallery-type dialog; onExtraViewClick acts only on a result that
     * carries it.
     */
    private static final int REQUEST_CODE_AUTO_DOWNLOAD = 1;

    @Bind(R.id.settingsMediaGalleryOption)
    protected SettingsItemView mGalleryType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_media_gallery);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.settings_media_gallery);
        showGalleryType();
    }

    private void showGalleryType() {
        // Falls back to Settings.DEFAULT_MEDIA_GALLERY_TYPE when nothing is stored. The value is
        // read fresh on each call, so the subtitle follows the last stored value.
        MediaGalleryType type = mSettingsHelper.getSetting("media_in_gallery", Settings.DEFAULT_MEDIA_GALLERY_TYPE);
        mGalleryType.setSubtitle(getString(type.getNameResId()));
    }

    @OnClick(R.id.settingsMediaGalleryOption)
    protected void onGalleryOptionClick() {
        // The dialog opens with the stored type as its starting choice, using the same default as
        // showGalleryType.
        MediaGalleryType type = mSettingsHelper.getSetting("media_in_gallery", Settings.DEFAULT_MEDIA_GALLERY_TYPE);
        MediaGalleryDialog.newInstance(type, REQUEST_CODE_AUTO_DOWNLOAD).show(getSupportFragmentManager(), null);
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {
        switch (requestCode) {
            case REQUEST_CODE_AUTO_DOWNLOAD:
                MediaGalleryType type = (MediaGalleryType) data.getSerializable("arg_key_media_gallery_type");
                // The analytics action is the fixed prefix followed by the enum constant's name,
                // and it is sent before the value is stored.
                getAnalyticsManager().sendAction("Set gallery type " + type.name());
                mSettingsHelper.setSetting("media_in_gallery", type);
                showGalleryType();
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
