/*
 * Row holder for a poll list: the constructor binds its five text views from the row view, so they
 * are set as soon as the holder exists.
 */
package com.brivirio.messenger.module.poll;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;

class PollViewHolder extends RecyclerView.ViewHolder {

    @Bind(R.id.voteName)
    TextView voteName;

    @Bind(R.id.voteChat)
    TextView voteChat;

    @Bind(R.id.voteCounter)
    TextView voteCounter;

    @Bind(R.id.additionalPollInfo)
    TextView pollInfo;

    @Bind(R.id.voteDone)
    TextView voteDone;

    public PollViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
