/*
 * Shows stored Status rows in a RecyclerView list and passes user actions to a StatusItemListener.
 * Each bound row shows the status text. A tap reports onItemClick and a long press reports
 * onDeleteClick, both for the Status at that position. The listener is set through
 * setClickListener and checked for null on every event.
 */
package com.brivirio.messenger.module.status;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Status;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;
import com.brivirio.messenger.common.ui.OnItemClickListener;

import java.util.List;

public class StatusAdapter extends ArrayRecyclerAdapter<Status, StatusAdapter.StatusHolder> {

    private StatusItemListener mStatusListener;

    public StatusAdapter() {
        // Starts with no list; StatusActivity supplies the rows later through setData.
        super(null);
    }

    public StatusAdapter(List<Status> objects) {
        super(objects);
    }

    @Override
    public StatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_status, parent, false);
        return new StatusHolder(view);
    }

    @Override
    public void onBindViewHolder(StatusHolder holder, int position) {
        final Status status = getItemAtPosition(position);
        holder.mTextView.setText(status.getText());

        // Listeners are replaced on each bind because holders are reused, and each listener
        // captures the Status bound at that moment.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mStatusListener != null) {
                    mStatusListener.onItemClick(status);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mStatusListener != null) {
                    mStatusListener.onDeleteClick(status);
                    return true;
                }
                // Without a listener the long press is not consumed, so the event stays unhandled.
                return false;
            }
        });
    }

    public void setClickListener(StatusItemListener statusListener) {
        this.mStatusListener = statusListener;
    }

    public class StatusHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.statusText)
        protected BriviRioEmojTextView mTextView;

        public StatusHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Adds a delete request to the item-click callback; StatusActivity implements both.
     */
    public interface StatusItemListener extends OnItemClickListener<Status> {

        void onDeleteClick(Status item);
    }
}
