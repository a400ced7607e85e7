/*
 * Contact row holder that adds an optional checkbox; the inherited constructor's ButterKnife call
 * binds it too.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class CheckBoxBubContactHolder extends BubContactHolder {

    @Nullable
    @Bind(R.id.checkbox)
    CheckBox checkBoxView;

    public CheckBoxBubContactHolder(View view) {
        super(view);
    }
}
