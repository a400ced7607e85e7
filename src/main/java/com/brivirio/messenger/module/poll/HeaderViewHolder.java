package com.brivirio.messenger.module.poll;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.R;

/**
 * A section title in the polls list (list_item_vote_header).
 */
class HeaderViewHolder extends RecyclerView.ViewHolder {

    TextView header;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        header = (TextView) itemView.findViewById(R.id.titleTextView);
    }
}
