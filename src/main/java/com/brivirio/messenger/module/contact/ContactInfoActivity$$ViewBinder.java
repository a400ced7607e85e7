/*
 * Connects the contact info screen's layout views to the activity's fields and sends taps on
 * several views to its handler methods. bind runs once the layout exists and unbind drops the
 * field references afterwards. Each lookup is required, so a missing id fails at bind time with a
 * message naming the field or method involved. Every listener is ButterKnife's debouncing
 * listener, which filters out rapid repeated clicks before calling the activity.
 */
package com.brivirio.messenger.module.contact;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class ContactInfoActivity$$ViewBinder<T extends com.brivirio.messenger.module.contact.ContactInfoActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each pair of lines looks the view up by id and then casts it to the declared field type.
        // The description string only appears in the error thrown when the id is absent.
        view = finder.findRequiredView(source, R.id.image, "field 'mImageView'");
        target.mImageView = finder.castView(view, R.id.image, "field 'mImageView'");
        view = finder.findRequiredView(source, R.id.status, "field 'mStatusView'");
        target.mStatusView = finder.castView(view, R.id.status, "field 'mStatusView'");
        view = finder.findRequiredView(source, R.id.name, "field 'mNameView'");
        target.mNameView = finder.castView(view, R.id.name, "field 'mNameView'");
        // The email text view is both a field and a click source, so its description names both.
        // It shares onEmailIconClick with the email icon bound further down.
        view = finder.findRequiredView(source, R.id.email, "field 'mEmailView' and method 'onEmailIconClick'");
        target.mEmailView = finder.castView(view, R.id.email, "field 'mEmailView'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEmailIconClick();
            }
        });
        view = finder.findRequiredView(source, R.id.toolbarLayout, "field 'mToolbarLayout'");
        target.mToolbarLayout = finder.castView(view, R.id.toolbarLayout, "field 'mToolbarLayout'");
        view = finder.findRequiredView(source, R.id.phone, "field 'mPhoneView'");
        target.mPhoneView = finder.castView(view, R.id.phone, "field 'mPhoneView'");
        view = finder.findRequiredView(source, R.id.emailContainer, "field 'mEmailContainer'");
        // The field is declared as a plain View, so it is assigned without a cast.
        target.mEmailContainer = view;
        view = finder.findRequiredView(source, R.id.contactBlock, "field 'mBlockContact' and method 'onContactBlockClick'");
        target.mBlockContact = finder.castView(view, R.id.contactBlock, "field 'mBlockContact'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onContactBlockClick();
            }
        });
        view = finder.findRequiredView(source, R.id.hash, "field 'mHash' and method 'hashClick'");
        target.mHash = finder.castView(view, R.id.hash, "field 'mHash'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.hashClick();
            }
        });
        // The email icon has no field and only gets a listener, so it does not appear in unbind.
        view = finder.findRequiredView(source, R.id.emailIcon, "method 'onEmailIconClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEmailIconClick();
            }
        });
        view = finder.findRequiredView(source, R.id.profileAvatars, "method 'onProfileAvatarsClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProfileAvatarsClick();
            }
        });
        view = finder.findRequiredView(source, R.id.verifySecurityCode, "method 'verifySecurityCode'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.verifySecurityCode();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.mImageView = null;
        target.mStatusView = null;
        target.mNameView = null;
        target.mEmailView = null;
        target.mToolbarLayout = null;
        target.mPhoneView = null;
        target.mEmailContainer = null;
        target.mBlockContact = null;
        target.mHash = null;
    }
}
