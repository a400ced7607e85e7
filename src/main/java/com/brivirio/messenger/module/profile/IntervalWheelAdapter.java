/*
 * Wheel adapter that renders Long second counts as text and reuses WheelItem views.
 */
package com.brivirio.messenger.module.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brivirio.messenger.R;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.wx.wheelview.adapter.BaseWheelAdapter;
import com.wx.wheelview.widget.WheelItem;

public class IntervalWheelAdapter extends BaseWheelAdapter<Long> {

    private Context mContext;

    public IntervalWheelAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        // A new WheelItem is made only when nothing is recycled; a recycled view is assumed to be
        // a WheelItem.
        if (convertView == null) {
            convertView = new WheelItem(mContext);
        }

        WheelItem itemView = (WheelItem) convertView;
        Long item = getItem(position);
        // Zero, the first choice in the interval dialog, shows the "none" label; any other value
        // is formatted as readable duration text.
        if (item == 0) {
            itemView.setText(mContext.getString(R.string.interval_none));
        } else {
            itemView.setText(DateTimeUtils.secondsToHumanReadable(mContext, item));
        }
        return convertView;
    }
}
