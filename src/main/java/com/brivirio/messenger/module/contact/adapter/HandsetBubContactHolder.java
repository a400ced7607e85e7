/*
 * Contact row holder that adds an optional handset view, which ContactsAdapter wires to report a
 * CALL action.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class HandsetBubContactHolder extends BubContactHolder {

    @Nullable @Bind(R.id.headset)
    View handsetView;

    public HandsetBubContactHolder(View v) {
        super(v);
    }
}
