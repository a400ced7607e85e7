/*
 * Video message holder that also requires a playerContainer view group in its item layout; binding
 * fails without it.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class MemberContinuousVideoViewHolder extends MemberVideoViewHolder {
    @Bind(R.id.playerContainer)
    public ViewGroup mPlayerContainer;

    public MemberContinuousVideoViewHolder(View itemView) {
        super(itemView);
    }
}
