/*
 * Binds the TextView with id text to the target's mText field, failing if that view is missing
 * from the layout, and clears the reference again on unbind.
 */
package com.brivirio.messenger.module.develop;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class DebugActivity$$ViewBinder<T extends DebugActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.text, "field 'mText'");
        target.mText = finder.castView(view, R.id.text, "field 'mText'");
    }

    @Override
    public void unbind(T target) {
        target.mText = null;
    }
}
