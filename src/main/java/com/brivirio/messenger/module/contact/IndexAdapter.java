/*
 * Shows each value of an index map as a button in a RecyclerView and reports the clicked value to
 * OnClickIndexListener. The number of rows equals the map size, and each row's text comes from the
 * map's values in iteration order.
 */
package com.brivirio.messenger.module.contact;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;

import java.util.Map;

public class IndexAdapter extends RecyclerView.Adapter<IndexAdapter.ContactIndexViewHolder> {
    private Map<Integer, String> mIndexes;
    private OnClickIndexListener mOnClickIndexListener;

    public IndexAdapter(Map<Integer, String> indexes, OnClickIndexListener listener) {
        this.mIndexes = indexes;
        mOnClickIndexListener = listener;
    }

    @Override
    public ContactIndexViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_index, parent, false);
        return new ContactIndexViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactIndexViewHolder holder, int position) {
        // The position picks the value at that place in the map's iteration order, not the value
        // for the key equal to position. The values are copied to a new array on every bind.
        final String index = mIndexes.values().toArray()[position].toString();
        holder.button.setText(index);
        // Without a listener the buttons get no click handler and do nothing.
        if (mOnClickIndexListener != null) {
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickIndexListener.onContactIndexClick(index);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Reads the live map, so changes to the map show only after the adapter is told its data
        // has changed.
        return mIndexes.size();
    }

    class ContactIndexViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.button)
        Button button;

        public ContactIndexViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
