/*
 * Builds the do-not-disturb settings dialog. Its controls read from and write straight to
 * mSettingsHelper, so each toggle or picked time is saved as soon as it changes. initContentView
 * binds the views and runs the init* methods to restore stored state: the activate-now and
 * custom-range options (checking either one clears the other), the from/to times kept as HHMM
 * integers, and a weekday value updated through DaysUtils. Clicking the from or to row opens a
 * BubTimePicker targeted at this fragment, and the picked time comes back through
 * onButtonTwoClick, keyed by request code. The exclude button shows how many bubbles and contacts
 * are excluded and opens the activity that edits them; onResume refreshes that count.
 */
package com.brivirio.messenger.module.settings.disturb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.module.bubbble.select.DoNotDisturbContactsAndBubblesActivity;

import java.text.MessageFormat;

public class DoNotDisturbDialog extends AbstractDialogFragment implements CompoundButton
		.OnCheckedChangeListener, AbstractDialogFragment.OnDialogButtonClickListener, View.OnClickListener {

	/**
	 * Request codes handed to BubTimePicker so that onButtonTwoClick can tell whether the picked
	 * time is the start or the end of the range.
	 */
	private static final int REQUEST_CODE_FROM_TIME_PICKER = 1;
	private static final int REQUEST_CODE_TO_TIME_PICKER = 2;

	private SettingsCompoundItemView mActivateNowOptionView;
	private SettingsCompoundItemView mCustomRangeOptionView;

	private View mFromLayout;
	private View mToLayout;

	private TextView mFromValueView;
	private TextView mToValueView;
	private View mCustomRangeLayout;

	/**
	 * Weekday buttons in Monday-to-Sunday order; the array is used only to attach this fragment as
	 * their checked-change listener.
	 */
	private CompoundButton[] mButtons;
	private CompoundButton mBtnMo;
	private CompoundButton mBtnTu;
	private CompoundButton mBtnWe;
	private CompoundButton mBtnTh;
	private CompoundButton mBtnFr;
	private CompoundButton mBtnSa;
	private CompoundButton mBtnSu;
	private TextView mExcludeButton;

	private BubbleManager mBubbleManager;
	private ContactsManager mContactsManager;

	/**
	 * Puts the caller's request code and the title string resource into the fragment arguments, so
	 * they survive fragment recreation.
	 */
	public static DoNotDisturbDialog newInstance(int requestCode) {
		DoNotDisturbDialog o = new DoNotDisturbDialog();
		Bundle args = new Bundle();
		args.putInt("arg_key_request_code", requestCode);
		args.putInt("arg_key_dialog_title_res", R.string.do_not_disturb_title);
		o.setArguments(args);
		return o;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initExclude needs both managers to total the excluded bubbles and contacts.
		mBubbleManager = BriviRioApplication.getInstance().getCoreService().getBubbleManager();
		mContactsManager = BriviRioApplication.getInstance().getCoreService().getContactsManager();
	}

	@Override
	protected View initContentView() {
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context
				.LAYOUT_INFLATER_SERVICE);
		final ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout
				.content_dialog_do_not_disturb, null);
		mActivateNowOptionView = (SettingsCompoundItemView)contentView.findViewById(R.id
				.activateNowOption);
		mCustomRangeOptionView = (SettingsCompoundItemView)contentView.findViewById(R.id
				.customRangeOption);
		mFromLayout = contentView.findViewById(R.id.from);
		mToLayout = contentView.findViewById(R.id.to);
		mFromValueView = (TextView)contentView.findViewById(R.id.fromValue);
		mToValueView = (TextView)contentView.findViewById(R.id.toValue);
		mCustomRangeLayout = contentView.findViewById(R.id.customRangeLayout);
		mBtnMo = (CompoundButton)contentView.findViewById(R.id.btnMo);
		mBtnTu = (CompoundButton)contentView.findViewById(R.id.btnTu);
		mBtnWe = (CompoundButton)contentView.findViewById(R.id.btnWe);
		mBtnTh = (CompoundButton)contentView.findViewById(R.id.btnTh);
		mBtnFr = (CompoundButton)contentView.findViewById(R.id.btnFr);
		mBtnSa = (CompoundButton)contentView.findViewById(R.id.btnSa);
		mBtnSu = (CompoundButton)contentView.findViewById(R.id.btnSu);
		mButtons = new CompoundButton[]{mBtnMo, mBtnTu, mBtnWe, mBtnTh, mBtnFr, mBtnSa, mBtnSu};
		mExcludeButton = (TextView)contentView.findViewById(R.id.exclude);

		// The weekday listeners are attached before initDays restores the checked states. The
		// restore can therefore fire onCheckedChanged, which rewrites key_not_disturb_days.
		initExclude();
		initButtons();
		initActivateOption();
		// initCustomRangeOption runs after initActivateOption and sets the range layout's
		// visibility from its own setting, so the layout's final visibility follows only the
		// custom-range setting.
		initCustomRangeOption();
		initTime(mFromValueView, getTimeFrom());
		initTime(mToValueView, getTimeTo());
		initDays();

		mFromLayout.setOnClickListener(this);
		mToLayout.setOnClickListener(this);
		return contentView;
	}

	@Override
	protected Bundle buildData(View contentView) {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the count after the user returns from the exclude activity, where the
		// exclusions may have changed.
		initExclude();
	}

	private void initExclude() {
		// The counts from both managers are summed. Zero shows the plain label; otherwise the
		// count goes into the localized pattern, and MessageFormat formats it with locale
		// grouping, for example 1234 as 1,234.
		long count = mBubbleManager.getExcludeMuteCount() + mContactsManager
				.getExcludeMuteCount();
		if (count == 0) {
			mExcludeButton.setText(R.string.dialog_do_not_disturb_exclude);
		}
		else {
			mExcludeButton.setText(MessageFormat.format(getString(R.string
					.dialog_do_not_disturb_exclude_count), count));
		}
		// setOnClickListener replaces any previous listener, so repeated calls from onResume do
		// not stack listeners.
		mExcludeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAnalyticsManager.sendAction("Do not disturb exclude button click");
				startActivity(new Intent(getActivity(), DoNotDisturbContactsAndBubblesActivity
						.class));
			}
		});
	}

	private void initDays() {
		// Each button is checked from the stored value using its own constant. The same constants
		// appear in onCheckedChanged, so the two places must stay identical.
		final int days = mSettingsHelper.getSetting("key_not_disturb_days", 0);
		mBtnMo.setChecked(DaysUtils.isSetDay(days, 1));
		mBtnTu.setChecked(DaysUtils.isSetDay(days, 16));
		mBtnWe.setChecked(DaysUtils.isSetDay(days, 256));
		mBtnTh.setChecked(DaysUtils.isSetDay(days, 4096));
		mBtnFr.setChecked(DaysUtils.isSetDay(days, 65536));
		mBtnSa.setChecked(DaysUtils.isSetDay(days, 1048576));
		mBtnSu.setChecked(DaysUtils.isSetDay(days, 16777216));
	}

	private void initButtons() {
		for (CompoundButton button : mButtons) {
			button.setOnCheckedChangeListener(this);
		}
	}

	private void initActivateOption() {
		// The stored value is applied before the listener is attached, so restoring it neither
		// writes back to the settings nor touches the custom-range option.
		final Boolean setting = mSettingsHelper.getSetting("key_not_disturb_activate_now", false);
		mActivateNowOptionView.setChecked(setting);
		mActivateNowOptionView.setListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSettingsHelper.setSetting("key_not_disturb_activate_now", isChecked);
				// Checking activate-now clears custom range in the view, hides the range layout
				// and stores false for it. Unchecking leaves custom range as it is.
				if (isChecked) {
					mCustomRangeOptionView.setChecked(false);
					mCustomRangeLayout.setVisibility(View.GONE);
					mSettingsHelper.setSetting("key_not_disturb_custom_range", false);
				}
			}
		});
		if (setting) {
			mCustomRangeLayout.setVisibility(View.GONE);
		}
	}

	private void initCustomRangeOption() {
		final Boolean setting = mSettingsHelper.getSetting("key_not_disturb_custom_range", false);
		mCustomRangeOptionView.setChecked(setting);
		mCustomRangeLayout.setVisibility(setting ? View.VISIBLE : View.GONE);
		mCustomRangeOptionView.setListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Mirror of the activate-now listener: checking custom range shows the layout,
				// then clears activate-now and stores false for it. Unchecking only hides the
				// layout.
				mSettingsHelper.setSetting("key_not_disturb_custom_range", isChecked);
				mCustomRangeLayout.setVisibility(isChecked ? View.VISIBLE: View.GONE);
				if (isChecked) {
					mActivateNowOptionView.setChecked(false);
					mSettingsHelper.setSetting("key_not_disturb_activate_now", false);
				}
			}
		});
	}

	private void initTime(TextView view, int time) {
		String timeString = convertTime(time);
		view.setText(timeString);
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Re-reads the stored value on each toggle and changes only the tapped day's flag via
		// DaysUtils, so other days keep their state. An id matching no case stores the value
		// unchanged.
		int days = mSettingsHelper.getSetting("key_not_disturb_days", 0);
		switch (compoundButton.getId()) {
			case R.id.btnMo: {
				days = DaysUtils.change(days, 1, isChecked);
				break;
			}
			case R.id.btnTu: {
				days = DaysUtils.change(days, 16, isChecked);
				break;
			}
			case R.id.btnWe: {
				days = DaysUtils.change(days, 256, isChecked);
				break;
			}
			case R.id.btnTh: {
				days = DaysUtils.change(days, 4096, isChecked);
				break;
			}
			case R.id.btnFr: {
				days = DaysUtils.change(days, 65536, isChecked);
				break;
			}
			case R.id.btnSa: {
				days = DaysUtils.change(days, 1048576, isChecked);
				break;
			}
			case R.id.btnSu: {
				days = DaysUtils.change(days, 16777216, isChecked);
				break;
			}
		}
		mSettingsHelper.setSetting("key_not_disturb_days", days);
	}

	@Override
	public void onButtonOneClick(int requestCode, Bundle extras) {

	}

	@Override
	public void onButtonTwoClick(int requestCode, Bundle extras) {
		// The picked time arrives as an HHMM integer. A request code matching neither picker is
		// formatted and then ignored.
		final int time = extras.getInt("ARG_KEY_TIME_VALUE");
		final String value = convertTime(time);
		switch (requestCode) {
			case REQUEST_CODE_FROM_TIME_PICKER: {
				// Both the label and the setting are updated, so the next picker for this row
				// opens at the new time.
				mFromValueView.setText(value);
				setTimeFrom(time);
				break;
			}
			case REQUEST_CODE_TO_TIME_PICKER: {
				mToValueView.setText(value);
				setTimeTo(time);
				break;
			}
		}
	}

	@Override
	public void onExtraViewClick(int requestCode, Bundle extras) {

	}

	// time is stored as HHMM
	private String convertTime(int time) {
		// Splits the value by 100 and zero-pads each part to two digits. For example, 930 gives
		// hour 9 and minute 30, which becomes 09:30. Padded strings are passed so MessageFormat
		// applies no number formatting.
		int hour = time / 100;
		int minute = time % 100;
		String stringHour = String.valueOf(hour);
		if (stringHour.length() == 1) {
			stringHour = "0" + stringHour;
		}
		String stringMinute =  String.valueOf(minute);
		if (stringMinute.length() == 1) {
			stringMinute = "0" + stringMinute;
		}
		return MessageFormat.format("{0}:{1}",stringHour, stringMinute);
	}

	@Override
	public void onClick(View view) {
		// Only the from and to rows use this listener. Each opens the picker at the currently
		// stored time.
		switch (view.getId()) {
			case R.id.from: {
				showDataPicker(getTimeFrom(), REQUEST_CODE_FROM_TIME_PICKER);
				break;
			}
			case R.id.to: {
				showDataPicker(getTimeTo(), REQUEST_CODE_TO_TIME_PICKER);
				break;
			}
		}
	}

	private int getTimeFrom() {
		// The defaults are 1000 and 1300 in HHMM, shown as 10:00 and 13:00 when nothing is stored.
		return mSettingsHelper.getSetting("key_not_disturb_custom_range_from", 1000);
	}

	private int getTimeTo() {
		return mSettingsHelper.getSetting("key_not_disturb_custom_range_to", 1300);
	}

	private void setTimeFrom(int time) {
		mSettingsHelper.setSetting("key_not_disturb_custom_range_from", time);
	}

	private void setTimeTo(int time) {
		mSettingsHelper.setSetting("key_not_disturb_custom_range_to", time);
	}

	private void showDataPicker(int time, int requestCode) {
		// DaysUtils splits the stored HHMM value into the hour and minute the picker starts at.
		final int hour = DaysUtils.hourFromTime(time);
		final int minute = DaysUtils.minuteFromTime(time);
		BubTimePicker datePicker = BubTimePicker.newInstance(hour, minute, R.string.select_time,
				requestCode);
		// The target request code is 0. The from/to distinction travels in the requestCode passed
		// to newInstance, the same codes onButtonTwoClick switches on.
		datePicker.setTargetFragment(this, 0);
		datePicker.show(getFragmentManager(), null);
	}
}
