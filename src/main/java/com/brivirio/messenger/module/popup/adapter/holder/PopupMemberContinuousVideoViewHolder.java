/*
 * A video row holder that also requires a player container view, used for continuous video rows.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class PopupMemberContinuousVideoViewHolder extends PopupMemberVideoMessageViewHolder {

    @Bind(R.id.playerContainer)
    public ViewGroup mPlayerContainer;


    public PopupMemberContinuousVideoViewHolder(View view) {
        super(view);
    }

}
