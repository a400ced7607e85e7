/*
 * List adapter for a spinner-style dropdown of intervals, showing each Long as text from
 * DateTimeUtils.formatInterval. Callers fill it by changing the list that getItems returns, since
 * there is no setter.
 */
package com.brivirio.messenger.module.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivirio.messenger.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class IntervalAdapter extends BaseAdapter {

    private List<Long> mItems = new ArrayList<>();

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Long getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The interval value doubles as the row id, so two equal intervals share an id.
        return mItems.get(position);
    }

    /**
     * Returns the live backing list, not a copy; edits made through it appear once the adapter is
     * notified.
     */
    public List<Long> getItems() {
        return mItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view without a holder tag is treated as new and inflated again.
        if (convertView == null || convertView.getTag() == null) {
            // The root of simple_spinner_dropdown_item is a TextView, which the cast below relies
            // on.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Long interval = getItem(position);
        ((TextView)holder.itemView).setText(DateTimeUtils.formatInterval(parent.getContext(), interval));
        return convertView;
    }

    /**
     * Holds only the row view, which is itself the TextView being filled.
     */
    static class ViewHolder {
        private View itemView;
        ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
