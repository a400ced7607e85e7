/*
 * Connects the sub-group info screen's image, toolbar layout and debug hash views to the
 * activity's fields. It sends image taps to onImageClick and delete-button taps to deleteGroup,
 * both through debouncing listeners that filter rapid repeats. Required lookups fail at bind time
 * if an id is missing from the layout.
 */
package com.brivirio.messenger.module.contact;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class ContactSubGroupInfoActivity$$ViewBinder<T extends
        com.brivirio.messenger.module.contact.ContactSubGroupInfoActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.image, "field 'mImageView' and method 'onImageClick'");
        target.mImageView = finder.castView(view, R.id.image, "field 'mImageView'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onImageClick();
            }
        });
        view = finder.findRequiredView(source, R.id.toolbarLayout, "field 'mToolbarLayout'");
        target.mToolbarLayout = finder.castView(view, R.id.toolbarLayout, "field 'mToolbarLayout'");
        view = finder.findRequiredView(source, R.id.hash, "field 'mHash'");
        target.mHash = finder.castView(view, R.id.hash, "field 'mHash'");
        // The delete button has no field, only a listener, so it does not appear in unbind.
        view = finder.findRequiredView(source, R.id.subGroupDeleteButton, "method 'deleteGroup'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.deleteGroup();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.mImageView = null;
        target.mToolbarLayout = null;
        target.mHash = null;
    }
}
