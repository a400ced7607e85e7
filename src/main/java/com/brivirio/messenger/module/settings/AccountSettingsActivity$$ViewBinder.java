/*
 * Binds the account screen's phone-number text and delete button from the source, raising an error
 * that names the field if an id is missing, and nulls both fields on unbind. The delete button
 * also gets a click listener that calls onDeleteAccountClick.
 */
package com.brivirio.messenger.module.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class AccountSettingsActivity$$ViewBinder<T extends com.brivirio.messenger.module.settings.AccountSettingsActivity> implements
        ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.accountMobileNumber, "field 'mNumber'");
        target.mNumber = finder.castView(view, R.id.accountMobileNumber, "field 'mNumber'");
        view = finder.findRequiredView(source, R.id.deleteAccountButton, "field 'mDeleteButton' and method 'onDeleteAccountClick'");
        target.mDeleteButton = finder.castView(view, R.id.deleteAccountButton, "field 'mDeleteButton'");
        // Rapid repeated taps are dropped, so one burst opens one confirmation dialog.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDeleteAccountClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.mNumber = null;
        target.mDeleteButton = null;
    }
}
