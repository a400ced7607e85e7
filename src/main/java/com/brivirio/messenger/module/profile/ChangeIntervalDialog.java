/*
 * Dialog that lets the user pick a time interval, in seconds, from a fixed wheel of choices.
 * newInstance packs the title, subtitle, request code, OK button label and starting interval into
 * the arguments. onCreate reads the interval back, and initContentView then builds the wheel and
 * preselects that value. buildData returns the wheel's current selection under the same
 * ARG_KEY_INTERVAL key, so the reader of the result uses the key that was passed in.
 */
package com.brivirio.messenger.module.profile;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ChangeIntervalDialog extends AbstractDialogFragment {

    public static final String ARG_KEY_INTERVAL = "ARG_KEY_INTERVAL";

    private WheelView mWheelView;
    private Long mInterval;

    public static ChangeIntervalDialog newInstance(String title, String subtitle, int requestCode, long interval) {
        ChangeIntervalDialog fragment = new ChangeIntervalDialog();
        Bundle args = new Bundle();
        args.putInt("arg_key_request_code", requestCode);
        args.putString("arg_key_dialog_title", title);
        args.putString("arg_key_dialog_subtitle", subtitle);
        args.putInt("arg_key_button2_text_res", R.string.button_ok);
        // The starting interval travels in the same bundle so onCreate can restore it.
        args.putLong(ARG_KEY_INTERVAL, interval);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Bundle buildData(View view) {
        Bundle data = new Bundle();
        // Relies on initContentView having created the wheel; the cast holds because the wheel is
        // fed the Long values from createItems.
        data.putLong(ARG_KEY_INTERVAL, (Long) mWheelView.getSelectionItem());
        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0, the first wheel entry, when the argument is missing; the value is kept
        // boxed so indexOf can compare it by equality.
        mInterval = getArguments().getLong(ARG_KEY_INTERVAL, 0);
    }

    /**
     * Choices in seconds, ascending: 0, 3600, 7200, 14400, 28800, 57600, 86400, 172800 and 604800.
     */
    private ArrayList<Long> createItems() {
        ArrayList<Long> result = new ArrayList<>();
        result.add(0L);
        result.add(TimeUnit.HOURS.toSeconds(1));
        result.add(TimeUnit.HOURS.toSeconds(2));
        result.add(TimeUnit.HOURS.toSeconds(4));
        result.add(TimeUnit.HOURS.toSeconds(8));
        result.add(TimeUnit.HOURS.toSeconds(16));
        result.add(TimeUnit.DAYS.toSeconds(1));
        result.add(TimeUnit.DAYS.toSeconds(2));
        result.add(TimeUnit.DAYS.toSeconds(7));
        return result;
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater  = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the view is returned as the dialog's content instead
        // of being attached here.
        View view = inflater.inflate(R.layout.content_dialog_change_interval, null);
        mWheelView = view.findViewById(R.id.intervalSpinner);

        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.selectedTextColor = ContextCompat.getColor(view.getContext(), R.color.colorPrimaryDark);
        style.textColor = Color.GRAY;
        style.selectedTextSize = 20;
        style.holoBorderColor = ContextCompat.getColor(view.getContext(), R.color.colorPrimaryDark);

        mWheelView.setWheelAdapter(new IntervalWheelAdapter(getContext()));
        mWheelView.setSkin(WheelView.Skin.Holo);
        ArrayList<Long> intervals = createItems();
        mWheelView.setWheelData(intervals);
        mWheelView.setStyle(style);

        // indexOf matches by Long equality, so only a listed value is preselected: 7200 gives
        // position 2, while 5000 returns -1 and the wheel keeps its default position.
        int position = intervals.indexOf(mInterval);
        if (position != -1) {
            mWheelView.setSelection(position);
        }
        return view;
    }
}
