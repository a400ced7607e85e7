/*
 * Shows and edits the do-not-disturb settings: an activate-now switch, a custom time range with
 * from and to times, seven weekday toggles, and a button that opens the exclusions screen and
 * shows a count. Each control reads its starting state from SettingsHelper and writes every change
 * straight back under string keys, so the activity keeps no setting values of its own. Times are
 * chosen in BubTimePicker dialogs, and the request code given when one is shown comes back in
 * onButtonTwoClick to pick the from or the to value.
 */
package com.brivirio.messenger.module.settings.disturb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.manager.AnalyticsManager;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.module.bubbble.select.DoNotDisturbContactsAndBubblesActivity;

import java.text.MessageFormat;

public class DoNotDisturbActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * These codes are passed to BubTimePicker and come back in onButtonTwoClick, where they decide
     * which end of the range is updated.
     */
    private static final int REQUEST_CODE_FROM_TIME_PICKER = 1;
    private static final int REQUEST_CODE_TO_TIME_PICKER = 2;

    private CompoundButton mBtnMo;
    private CompoundButton mBtnTu;
    private CompoundButton mBtnWe;
    private CompoundButton mBtnTh;
    private CompoundButton mBtnFr;
    private CompoundButton mBtnSa;
    private CompoundButton mBtnSu;
    /**
     * Used only by initButtons to attach the same checked-change listener to all seven day
     * buttons.
     */
    private CompoundButton[] mButtons;


    private TextView mExcludeButton;
    private BubbleManager mBubbleManager;


    private SettingsHelper mSettingsHelper;
    private SettingsCompoundItemView mActivateNowOptionView;
    private SettingsCompoundItemView mCustomRangeOptionView;
    private View mFromLayout;
    private View mToLayout;
    private TextView mFromValueView;
    private TextView mToValueView;
    private View mCustomRangeLayout;
    private ContactsManager mContactsManager;
    private AnalyticsManager mAnalyticsManager;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The managers and mSettingsHelper must be set before initContentView runs, because its
        // init calls read them at once.
        mBubbleManager = BriviRioApplication.getInstance().getCoreService().getBubbleManager();
        mContactsManager = BriviRioApplication.getInstance().getCoreService().getContactsManager();
        mSettingsHelper = getCoreService().getSettingsHelperPref();
        mAnalyticsManager = getCoreService().getAnalyticsManager();
        setContentView(initContentView());
        initActionBar(true);
        setTitle(R.string.do_not_disturb_title);
    }

    protected View initContentView() {
        ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.content_dialog_do_not_disturb, null);

        mActivateNowOptionView = root.findViewById(R.id.activateNowOption);
        mCustomRangeOptionView = root.findViewById(R.id.customRangeOption);
        mFromLayout = root.findViewById(R.id.from);
        mToLayout = root.findViewById(R.id.to);
        mFromValueView = root.findViewById(R.id.fromValue);
        mToValueView = root.findViewById(R.id.toValue);
        mCustomRangeLayout = root.findViewById(R.id.customRangeLayout);

        mBtnMo = (CompoundButton) root.findViewById(R.id.btnMo);
        mBtnTu = (CompoundButton) root.findViewById(R.id.btnTu);
        mBtnWe = (CompoundButton) root.findViewById(R.id.btnWe);
        mBtnTh = (CompoundButton) root.findViewById(R.id.btnTh);
        mBtnFr = (CompoundButton) root.findViewById(R.id.btnFr);
        mBtnSa = (CompoundButton) root.findViewById(R.id.btnSa);
        mBtnSu = (CompoundButton) root.findViewById(R.id.btnSu);

        mButtons = new CompoundButton[]{
                mBtnMo,
                mBtnTu,
                mBtnWe,
                mBtnTh,
                mBtnFr,
                mBtnSa,
                mBtnSu,
        };

        mExcludeButton = root.findViewById(R.id.exclude);
        // initButtons attaches the listeners before initDays sets the checked states. Each
        // setChecked that changes a button therefore fires onCheckedChanged, which writes back the
        // bit the mask already holds.
        initExclude();
        initButtons();
        initActivateOption();
        // This runs after initActivateOption and sets the range layout's visibility from the
        // custom-range flag alone. That flag therefore decides the final visibility even if
        // activate-now is also stored as true.
        initCustomRangeOption();
        initTime(mFromValueView, getTimeFrom());
        initTime(mToValueView, getTimeTo());


        initDays();

        mFromLayout.setOnClickListener(this);
        mToLayout.setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the exclusion count each time the screen returns, for example after coming
        // back from the exclusions screen it opens.
        initExclude();
    }

    private void initExclude() {
        // Adds together the excluded bubbles and contacts. Zero shows the plain label, and any
        // other count is put into the formatted label.
        long count = mBubbleManager.getExcludeMuteCount() + mContactsManager.getExcludeMuteCount();

        if (count == 0) {
            mExcludeButton.setText(R.string.dialog_do_not_disturb_exclude);
        } else {
            mExcludeButton.setText(MessageFormat.format(getString(R.string.dialog_do_not_disturb_exclude_count), count));
        }

        // A new listener replaces the old one on every call, so calling this again from onResume
        // adds no second handler.
        mExcludeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsManager.sendAction("Do not disturb exclude button click");
                startActivity(new Intent(DoNotDisturbActivity.this, DoNotDisturbContactsAndBubblesActivity.class));
            }
        });
    }


    // Each weekday occupies its own 4-bit slot in the stored mask, Monday lowest.
    private void initDays() {
        // Defaults to 0, meaning no day is selected. For example, a stored 257 (1 + 256) checks
        // only Monday and Wednesday.
        int daysBitMask = mSettingsHelper.getSetting("key_not_disturb_days", 0);

        mBtnMo.setChecked(DaysUtils.isSetDay(daysBitMask, 1));
        mBtnTu.setChecked(DaysUtils.isSetDay(daysBitMask, 16));
        mBtnWe.setChecked(DaysUtils.isSetDay(daysBitMask, 256));
        mBtnTh.setChecked(DaysUtils.isSetDay(daysBitMask, 4096));
        mBtnFr.setChecked(DaysUtils.isSetDay(daysBitMask, 65536));
        mBtnSa.setChecked(DaysUtils.isSetDay(daysBitMask, 1048576));
        mBtnSu.setChecked(DaysUtils.isSetDay(daysBitMask, 16777216));
    }

    private void initButtons() {
        for (CompoundButton button : mButtons) {
            button.setOnCheckedChangeListener(this);
        }
    }

    private void initActivateOption() {
        Boolean isActivateNow = mSettingsHelper.getSetting("key_not_disturb_activate_now", false);
        // The stored flag is applied before the listener is attached, so this first setChecked
        // writes nothing back.
        mActivateNowOptionView.setChecked(isActivateNow);

        mActivateNowOptionView.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsHelper.setSetting("key_not_disturb_activate_now", isChecked);
                // Turning activate-now on clears and hides the custom range, so the two modes are
                // never both stored as true through this path. Turning it off only stores false.
                if (isChecked) {
                    mCustomRangeOptionView.setChecked(false);
                    mCustomRangeLayout.setVisibility(View.GONE);
                    mSettingsHelper.setSetting("key_not_disturb_custom_range", false);
                }
            }
        });
        if (isActivateNow) {
            mCustomRangeLayout.setVisibility(View.GONE);
        }
    }

    private void initCustomRangeOption() {
        Boolean isCustomRange = mSettingsHelper.getSetting("key_not_disturb_custom_range", false);

        mCustomRangeOptionView.setChecked(isCustomRange);
        mCustomRangeLayout.setVisibility(isCustomRange ? View.VISIBLE : View.GONE);

        mCustomRangeOptionView.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsHelper.setSetting("key_not_disturb_custom_range", isChecked);
                mCustomRangeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // The reverse rule: turning the custom range on clears activate-now. Turning it
                // off just hides the range layout.
                if (isChecked) {
                    mActivateNowOptionView.setChecked(false);
                    mSettingsHelper.setSetting("key_not_disturb_activate_now", false);
                }
            }
        });
    }

    private void initTime(TextView valueView, int time) {
        valueView.setText(convertTime(time));
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the stored mask, changes only the bit for the button that was toggled, and writes
        // the mask back. For example, a mask of 1 (Monday) with Tuesday checked becomes 17.
        int daysBitMask = mSettingsHelper.getSetting("key_not_disturb_days", 0);
        switch (buttonView.getId()) {
            case R.id.btnMo:
                daysBitMask = DaysUtils.change(daysBitMask, 1, isChecked);
                break;
            case R.id.btnTu:
                daysBitMask = DaysUtils.change(daysBitMask, 16, isChecked);
                break;
            case R.id.btnWe:
                daysBitMask = DaysUtils.change(daysBitMask, 256, isChecked);
                break;
            case R.id.btnTh:
                daysBitMask = DaysUtils.change(daysBitMask, 4096, isChecked);
                break;
            case R.id.btnFr:
                daysBitMask = DaysUtils.change(daysBitMask, 65536, isChecked);
                break;
            case R.id.btnSa:
                daysBitMask = DaysUtils.change(daysBitMask, 1048576, isChecked);
                break;
            case R.id.btnSu:
                daysBitMask = DaysUtils.change(daysBitMask, 16777216, isChecked);
                break;
        }
        // An id matching no case stores the mask unchanged.
        mSettingsHelper.setSetting("key_not_disturb_days", daysBitMask);
    }


    /**
     * Cancel does nothing, so the stored time and the shown text stay as they were.
     */
    @Override
    public void onButtonOneClick(int requestCode, Bundle data) {

    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle data) {
        // For example, 2230 updates the matching label to "22:30" and stores 2230. An unknown
        // request code changes nothing.
        int value = data.getInt(BubTimePicker.ARG_KEY_TIME_VALUE);
        String showValue = convertTime(value);
        switch (requestCode) {
            case REQUEST_CODE_FROM_TIME_PICKER:
                mFromValueView.setText(showValue);
                setTimeFrom(value);
                break;
            case REQUEST_CODE_TO_TIME_PICKER:
                mToValueView.setText(showValue);
                setTimeTo(value);
                break;
        }
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {

    }

    /**
     * Splits the encoded time and pads each part to two digits, so 905 becomes hour 9 and minute
     * 5, shown as "09:05". Both parts are passed as strings, so MessageFormat inserts them without
     * number formatting.
     */
    private String convertTime(int time) {
        int hour = time / 100;
        int minute = time % 100;
        String hourText = String.valueOf(hour).length() == 1 ? "0" + hour : String.valueOf(hour);
        String minuteText = String.valueOf(minute).length() == 1 ? "0" + minute : String.valueOf(minute);

        return MessageFormat.format("{0}:{1}", hourText, minuteText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.from:
                showDataPicker(getTimeFrom(), REQUEST_CODE_FROM_TIME_PICKER);
                break;
            case R.id.to:
                showDataPicker(getTimeTo(), REQUEST_CODE_TO_TIME_PICKER);
                break;
        }
    }

    private int getTimeFrom() {
        // The default of 1000 means 10:00 in the hour * 100 + minute form. The default in
        // getTimeTo, 1300, means 13:00.
        return mSettingsHelper.getSetting("key_not_disturb_custom_range_from", 1000);
    }

    private int getTimeTo() {
        return mSettingsHelper.getSetting("key_not_disturb_custom_range_to", 1300);
    }

    private void setTimeFrom(int timeFrom) {
        mSettingsHelper.setSetting("key_not_disturb_custom_range_from", timeFrom);
    }

    private void setTimeTo(int timeTo) {
        mSettingsHelper.setSetting("key_not_disturb_custom_range_to", timeTo);
    }

    private void showDataPicker(int time, int requestCode) {
        // Splits the stored time into hour and minute for the picker. For example, 1345 opens the
        // picker at 13:45.
        BubTimePicker timePicker = BubTimePicker.newInstance(DaysUtils.hourFromTime(time), DaysUtils.minuteFromTime(time), R.string.select_time, requestCode);
        timePicker.show(getSupportFragmentManager(), null);
    }
}
