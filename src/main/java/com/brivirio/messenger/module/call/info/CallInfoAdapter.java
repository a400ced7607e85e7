/*
 * Renders CallInfoActivity's mixed list of calls and date headings in a RecyclerView.
 * getItemViewType maps each item's class to a view type, and onCreateViewHolder inflates the
 * matching row layout. onBindViewHolder fills the row by checking the holder's class and casting
 * the item to match. A call row shows its direction from the initiator flag, an icon tinted by
 * status and the formatted start time; a heading row shows its name.
 */
package com.brivirio.messenger.module.call.info;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.db.CallStatus;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.utils.DateTimeUtils;

import java.util.List;

public class CallInfoAdapter extends ArrayRecyclerAdapter<Object, RecyclerView.ViewHolder> {

    /**
     * View type codes for call rows and heading rows; each code selects a row layout in
     * onCreateViewHolder.
     */
    private static final int TYPE_CALL = 0;
    private static final int TYPE_HEADER = 1;

    public CallInfoAdapter(List<Object> items) {
        super(items);
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItemAtPosition(position);
        // Call items get TYPE_CALL and CallHeader items get TYPE_HEADER.
        if (object instanceof Call) {
            return TYPE_CALL;
        } else if (object instanceof CallHeader) {
            return TYPE_HEADER;
        } else
            return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_CALL:
                viewHolder = new CallViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_call_info, parent, false));
                break;
            case TYPE_HEADER:
                viewHolder = new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_call_info_header, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {

        Context c = viewHolder.itemView.getContext();
        Object object = getItemAtPosition(pos);

        // The cast of the item below depends on the holder having been created from this same
        // item's view type.
        if (viewHolder instanceof CallViewHolder) {

            CallViewHolder callViewHolder = (CallViewHolder) viewHolder;
            Call call = (Call) object;
            // A call the user initiated shows as outgoing, with its icon and label; any other call
            // shows as incoming.
            callViewHolder.callDirection.setImageResource(call.getInitiator() ? R.drawable.ic_type_outcoming :
                    R.drawable.ic_type_incoming);
            callViewHolder.callDirectionText.setText(call.getInitiator() ? R.string.call_outgoing :
                    R.string.call_incoming);

            // The icon tint shows the outcome: the success color for SUCCESS, a fixed color for
            // MISSED, and another fixed color for any other status.
            if (CallStatus.SUCCESS.equals(call.getStatus())) {
                callViewHolder.callDirection.setColorFilter(ContextCompat.getColor(c, R.color.verified_success));
            } else if (CallStatus.MISSED.equals(call.getStatus())) {
                callViewHolder.callDirection.setColorFilter(Color.parseColor("#fc3a2f"));
            } else {
                callViewHolder.callDirection.setColorFilter(Color.parseColor("#727272"));
            }

            callViewHolder.time.setText(DateTimeUtils.getFormatInterval(call.getStart()));

        } else if (viewHolder instanceof HeaderViewHolder) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            CallHeader header = (CallHeader) object;
            headerViewHolder.name.setText(header.getName());
        }
    }

    /**
     * Holds a call row's icon, direction label and time; the constructor binds them from the row
     * through ButterKnife.
     */
    class CallViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.call_direction)
        public ImageView callDirection;

        @Bind(R.id.call_direction_text)
        public TextView callDirectionText;

        @Bind(R.id.time)
        public TextView time;

        public CallViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Holds a heading row's single text, bound from the row in the constructor.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.name)
        public TextView name;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
