/*
 * Video holder that adds two required views to MyVideoViewHolder, a player container group and a
 * background overlay view, both always bound when construction succeeds.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class MyContinuousVideoViewHolder extends MyVideoViewHolder {

    @Bind(R.id.playerContainer)
    public ViewGroup mPlayerContainer;

    @Bind(R.id.bgOverlayContainer)
    public View mBgOverlayContainer;

    public MyContinuousVideoViewHolder(View itemView) {
        super(itemView);
    }
}
