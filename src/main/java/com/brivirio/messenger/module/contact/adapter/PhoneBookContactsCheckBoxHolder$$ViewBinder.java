/*
 * Binds the optional checkbox of a phone-book contact row on top of the fields the parent binder
 * already binds, and clears it again on unbind.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class PhoneBookContactsCheckBoxHolder$$ViewBinder<T extends PhoneBookContactsCheckBoxHolder>
    extends PhoneBookContactHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // The parent binds and unbinds its own fields first, so this binder only handles the checkbox.
    super.bind(finder, target, source);

    View view;
    // An optional lookup gives null when the layout has no checkbox, so checkBoxView stays null
    // instead of binding failing.
    view = finder.findOptionalView(source, R.id.checkbox, null);
    target.checkBoxView = (CheckBox) finder.castView(view, R.id.checkbox, "field 'checkBoxView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.checkBoxView = null;
  }
}
