/*
 * Edits notification preferences: toggles, LED colours and notification sounds for single and
 * group chats. onCreate ties each toggle to a setting key with a default and shows the current LED
 * colour names and sound titles. A colour item opens a ColorDialog whose id comes back in
 * onExtraViewClick, where the chosen colour is saved and its subtitle redrawn. A sound item
 * launches the system ringtone picker, and onActivityResult saves the picked URI and redraws that
 * subtitle. The request code constants tell the two single/group pairs apart on both return paths.
 */
package com.brivirio.messenger.module.settings;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.SettingsItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.common.ui.dialog.ColorDialog;

@SuppressWarnings("WeakerAccess")
public class NotificationSettingsActivity extends BaseSettingsActivity implements AbstractDialogFragment.OnDialogButtonClickListener {

    private static final String TAG_DIALOG = "dialog";

    /**
     * Codes 1 and 2 travel as ColorDialog ids back to onExtraViewClick, and codes 3 and 4 as
     * startActivityForResult codes back to onActivityResult. The four values must stay distinct so
     * each result updates the right setting.
     */
    private static final int REQUEST_CODE_SINGLE_USE_LED = 1;
    private static final int REQUEST_CODE_GROUP_USE_LED = 2;
    private static final int REQUEST_CODE_SINGLE_USE_SOUND = 3;
    private static final int REQUEST_CODE_GROUP_USE_SOUND = 4;

    /**
     * Filled by NotificationSettingsActivity$$ViewBinder in ButterKnife.bind, so these fields must
     * stay non-private.
     */
    @Bind(R.id.notificationPopUp)
    protected SettingsCompoundItemView mPopUp;

    @Bind(R.id.notificationSendMessageSound)
    protected SettingsCompoundItemView mSendMessageSound;

    @Bind(R.id.notificationSingleEnableScreen)
    protected SettingsCompoundItemView mSingleScreen;
    @Bind(R.id.notificationSingleUseVibrator)
    protected SettingsCompoundItemView mSingleVibrator;

    @Bind(R.id.notificationGroupEnableScreen)
    protected SettingsCompoundItemView mGroupScreen;
    @Bind(R.id.notificationGroupUseVibrator)
    protected SettingsCompoundItemView mGroupVibrator;

    @Bind(R.id.notificationSingleLedColor)
    protected SettingsItemView mSingleLedColor;
    @Bind(R.id.notificationGroupLedColor)
    protected SettingsItemView mGroupLedColor;

    @Bind(R.id.notificationSingleSound)
    protected SettingsItemView mSingleSound;
    @Bind(R.id.notificationGroupSound)
    protected SettingsItemView mGroupSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_notifications);

        ButterKnife.bind(this);

        initActionBar(true);
        setTitle(R.string.title_notifications);

        // initSettingsCompound links a toggle to a settings key and its default. Pop-up messages
        // and the send-message sound default to on.
        initSettingsCompound(mPopUp, "pop_up_message", true);
        initSettingsCompound(mSendMessageSound, "key_send_message_sound_enabled", true);

        // For both single and group chats, waking the screen defaults to off and vibration to on.
        initSettingsCompound(mSingleScreen, "single_enable_screen", false);
        initSettingsCompound(mSingleVibrator, "single_use_vibrator", true);

        initSettingsCompound(mGroupScreen, "group_enable_screen", false);
        initSettingsCompound(mGroupVibrator, "group_use_vibrator", true);

        showLedColor(mSingleLedColor, "single_led_color", Settings.DEFAULT_SINGLE_LED_COLOR);
        showLedColor(mGroupLedColor, "group_led_color", Settings.DEFAULT_GROUP_LED_COLOR);

        // The default URI is the system default notification sound, so an unset key shows that
        // sound's title.
        showRingtone(mSingleSound, "single_sound", "content://settings/system/notification_sound");
        showRingtone(mGroupSound, "group_sound", "content://settings/system/notification_sound");
    }

    /**
     * getSetting returns the stored BubbleColor or the given default, and the subtitle shows that
     * colour's localized name.
     */
    private void showLedColor(SettingsItemView view, String key, BubbleColor color) {
        view.setSubtitle(getString(mSettingsHelper.getSetting(key, color).getNameResId()));
    }

    /**
     * A missing key falls back to defaultRingtone, but a stored empty string does not. For
     * example, after the user picks silence the key holds "" and the subtitle reads "muted".
     */
    private void showRingtone(SettingsItemView view, String key, String defaultRingtone) {
        String uri = mSettingsHelper.getSetting(key, defaultRingtone);

        // An empty setting means the sound is muted
        if (!TextUtils.isEmpty(uri)) {
            Uri soundUri = Uri.parse(uri);

            logger.debug("showRingtone {}", soundUri);

            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            String title = ringtone.getTitle(this);
            view.setSubtitle(title);
        } else {
            view.setSubtitle(getString(R.string.muted));
        }
    }

    @OnClick(R.id.notificationSingleLedColor)
    protected void onSingleLedClick() {
        // The colour is re-read on every click, so the dialog starts from the last saved value.
        BubbleColor color = mSettingsHelper.getSetting("single_led_color", Settings.DEFAULT_SINGLE_LED_COLOR);

        // The last argument becomes the dialog id that onExtraViewClick switches on to decide
        // which key to write.
        ColorDialog.newInstance(BubbleColor.getOnlyLedColor(), color,
                R.string.led_color_dialog_title, R.string.led_color_dialog_subtitle,
                REQUEST_CODE_SINGLE_USE_LED).show(getSupportFragmentManager(), null);
    }

    @OnClick(R.id.notificationGroupLedColor)
    protected void onGroupLedClick() {
        BubbleColor color = mSettingsHelper.getSetting("group_led_color", Settings.DEFAULT_GROUP_LED_COLOR);

        ColorDialog.newInstance(BubbleColor.getOnlyLedColor(), color,
                R.string.led_color_dialog_title, R.string.led_color_dialog_subtitle,
                REQUEST_CODE_GROUP_USE_LED).show(getSupportFragmentManager(), null);
    }

    @OnClick(R.id.notificationSingleSound)
    protected void onSingleSoundClick() {
        pickRingtone(REQUEST_CODE_SINGLE_USE_SOUND);
    }

    @OnClick(R.id.notificationGroupSound)
    protected void onGroupSoundClick() {
        pickRingtone(REQUEST_CODE_GROUP_USE_SOUND);
    }

    /**
     * The picker is limited to notification sounds, and its result returns through
     * onActivityResult under the given request code.
     */
    private void pickRingtone(int requestCode) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.dialog_select_ringtone_title));
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves both the stored setting and the subtitle unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SINGLE_USE_SOUND:
                // A null picked URI is saved as "", which showRingtone renders as muted rather
                // than falling back to the default sound.
                Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                mSettingsHelper.setSetting("single_sound", ringtone != null ? ringtone.toString() : "");
                // The subtitle is redrawn from the saved setting, not from the picked URI, so what
                // is shown matches what was stored.
                showRingtone(mSingleSound, "single_sound", "content://settings/system/notification_sound");
                break;
            case REQUEST_CODE_GROUP_USE_SOUND:
                ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                mSettingsHelper.setSetting("group_sound", ringtone != null ? ringtone.toString() : "");
                showRingtone(mGroupSound, "group_sound", "content://settings/system/notification_sound");
                break;
        }
    }

    @Override
    public void onExtraViewClick(int dialogId, Bundle args) {
        switch (dialogId) {
            case REQUEST_CODE_SINGLE_USE_LED: {
                // Expects args to carry the picked BubbleColor under this key; the id matches the
                // request code given to ColorDialog in onSingleLedClick.
                BubbleColor color = (BubbleColor) args.getSerializable("arg_key_auto_bubble_color");
                mSettingsHelper.setSetting("single_led_color", color);
                // Re-reading after the save refreshes the subtitle to the new colour's name.
                showLedColor(mSingleLedColor, "single_led_color", Settings.DEFAULT_SINGLE_LED_COLOR);
                break;
            }
            case REQUEST_CODE_GROUP_USE_LED: {
                BubbleColor color = (BubbleColor) args.getSerializable("arg_key_auto_bubble_color");
                mSettingsHelper.setSetting("group_led_color", color);
                showLedColor(mGroupLedColor, "group_led_color", Settings.DEFAULT_GROUP_LED_COLOR);
                break;
            }
        }
    }

    /**
     * Required by the dialog listener interface; the colour dialogs here only change settings
     * through onExtraViewClick.
     */
    @Override
    public void onButtonOneClick(int dialogId, Bundle args) {

    }

    @Override
    public void onButtonTwoClick(int dialogId, Bundle args) {

    }
}
