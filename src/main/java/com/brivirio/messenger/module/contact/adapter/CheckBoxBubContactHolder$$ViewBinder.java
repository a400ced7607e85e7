/*
 * Extends the contact row binder with the optional checkbox: bind and unbind call super first, so
 * all BubContactHolder fields are handled before checkBoxView. A layout without the checkbox id
 * leaves the field null.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

@SuppressWarnings({"unchecked", "UnusedParameters"})
public class CheckBoxBubContactHolder$$ViewBinder<T extends CheckBoxBubContactHolder> extends BubContactHolder$$ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);
        View view;
        view = (View) finder.findOptionalView(source, R.id.checkbox, null);
        target.checkBoxView = (CheckBox) finder.castView(view, R.id.checkbox, "field 'checkBoxView'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);
        target.checkBoxView = null;
    }
}
