/*
 * A phone-book contact row that may also carry a checkbox, which can be null when its layout lacks
 * one.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class PhoneBookContactsCheckBoxHolder extends PhoneBookContactHolder {
  @Bind(R.id.checkbox) @Nullable CheckBox checkBoxView;

  public PhoneBookContactsCheckBoxHolder(View v) {
    super(v);
  }
}
