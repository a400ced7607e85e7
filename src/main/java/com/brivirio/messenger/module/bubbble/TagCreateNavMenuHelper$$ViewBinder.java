/*
 * Binds the tag-creation helper's OK button and tag-name field from a view tree. Each view is
 * found by id and stored in the target, and OK clicks are debounced before reaching onOkClick.
 * unbind nulls both fields so the helper stops holding them.
 */
package com.brivirio.messenger.module.bubbble;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class TagCreateNavMenuHelper$$ViewBinder<T extends TagCreateNavMenuHelper> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        view = finder.findRequiredView(source, R.id.okButton, "field 'mOkButton' and method 'onOkClick'");
        target.mOkButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOkClick();
            }
        });

        view = finder.findRequiredView(source, R.id.tagName, "field 'mTagNameView'");
        target.mTagNameView = finder.castView(view, R.id.tagName, "field 'mTagNameView'");
    }

    @Override
    public void unbind(T helper) {
        helper.mOkButton = null;
        helper.mTagNameView = null;
    }
}
