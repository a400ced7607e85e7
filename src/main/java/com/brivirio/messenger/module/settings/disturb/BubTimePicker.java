/*
 * Dialog that lets the user pick an hour and minute on a 24-hour picker and returns the choice as
 * one int in the hour * 100 + minute form. newInstance packs the start time, request code, title
 * and Cancel/OK button labels into the fragment arguments. initContentView builds the picker from
 * those arguments and keeps it in mTimePicker, which buildData later reads to fill the result
 * bundle.
 */
package com.brivirio.messenger.module.settings.disturb;

import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

public class BubTimePicker extends AbstractDialogFragment {

    public static final String ARG_KEY_TIME_VALUE = "ARG_KEY_TIME_VALUE";
    private static final String ARG_KEY_HOURS = "arg_key_hours";
    private static final String ARG_KEY_MINUTES = "arg_key_minutes";

    private TimePicker mTimePicker;

    /**
     * hours and minutes are placed directly on the picker, so they are expected in 0–23 and 0–59.
     * The request code is stored so the caller can tell which value the result belongs to.
     */
    public static BubTimePicker newInstance(int hours, int minutes, int dialogTitleResId, int requestCode) {
        BubTimePicker timePicker = new BubTimePicker();
        Bundle arguments = new Bundle();
        arguments.putInt("arg_key_request_code", requestCode);
        arguments.putInt("arg_key_dialog_title_res", dialogTitleResId);
        arguments.putInt("arg_key_button1_text_res", R.string.button_cancel);
        arguments.putInt("arg_key_button2_text_res", R.string.button_ok);

        arguments.putInt(ARG_KEY_HOURS, hours);
        arguments.putInt(ARG_KEY_MINUTES, minutes);
        timePicker.setArguments(arguments);
        return timePicker;
    }

    @Override
    protected Bundle buildData(View root) {
        // Depends on initContentView having already created mTimePicker. For example, 7:05 is
        // stored as 705 under ARG_KEY_TIME_VALUE, which DoNotDisturbActivity reads back.
        int value = DaysUtils.timeFromHourAndMinut(mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        Bundle data = new Bundle();
        data.putInt(ARG_KEY_TIME_VALUE, value);
        return data;
    }

    @Override
    protected View initContentView() {
        int hours = getArguments().getInt(ARG_KEY_HOURS);
        int minutes = getArguments().getInt(ARG_KEY_MINUTES);
        mTimePicker = new TimePicker(getContext());
        // Shows 0–23 without AM/PM, which matches the HH:mm text the calling screen displays.
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(hours);
        mTimePicker.setCurrentMinute(minutes);
        return mTimePicker;
    }
}
