/*
 * Binds SignInPhoneFragment's views. bind looks up the country spinner, the country-code field,
 * the phone field and the continue button by id, fails if any is missing, and stores each in the
 * fragment's field. unbind nulls those fields again so the fragment holds no views after its
 * layout goes.
 */
package com.brivirio.messenger.module.signin;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class SignInPhoneFragment$$ViewBinder<T extends SignInPhoneFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.countrySpinner, "field 'mCountrySpinner'");
    target.mCountrySpinner = finder.castView(view, R.id.countrySpinner, "field 'mCountrySpinner'");
    view = finder.findRequiredView(source, R.id.code, "field 'mCodeView'");
    target.mCodeView = finder.castView(view, R.id.code, "field 'mCodeView'");
    view = finder.findRequiredView(source, R.id.phone, "field 'mPhoneView'");
    target.mPhoneView = finder.castView(view, R.id.phone, "field 'mPhoneView'");
    view = finder.findRequiredView(source, R.id.continueButton, "field 'mContinueButton' and method 'onContinue'");
    target.mContinueButton = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession, so one tap
    // calls onContinue once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onContinue();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mCountrySpinner = null;
    target.mCodeView = null;
    target.mPhoneView = null;
    target.mContinueButton = null;
  }
}
