/*
 * Binds the SMS-code screen's views to the fields of a SignInSmsCodeFragment and routes taps on
 * the resend and continue views to the fragment's handlers. bind finds each view by id as
 * required, casts it to the field's declared type, and attaches a ButterKnife debouncing listener
 * that ignores rapid repeat taps. unbind nulls every field set here, so the fragment holds no
 * views once its layout is gone.
 */
package com.brivirio.messenger.module.signin;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.google.android.material.textfield.TextInputLayout;

public class SignInSmsCodeFragment$$ViewBinder<T extends com.brivirio.messenger.module.signin.SignInSmsCodeFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.smsCounter, "field 'mTimerView'");
    target.mTimerView = (TextView) finder.castView(view, R.id.smsCounter, "field 'mTimerView'");
    view = finder.findRequiredView(source, R.id.resendButton, "field 'mResendButton' and method 'onResendSms'");
    target.mResendButton = (Button) finder.castView(view, R.id.resendButton, "field 'mResendButton'");
    // The listener goes on the same view that was just stored, so a tap on resend calls
    // onResendSms on this target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onResendSms();
      }
    });
    view = finder.findRequiredView(source, R.id.smsCode, "field 'mSmsCodeView'");
    target.mSmsCodeView = (TextInputLayout) finder.castView(view, R.id.smsCode, "field 'mSmsCodeView'");
    view = finder.findRequiredView(source, R.id.continueButton, "field 'mContinueButton' and method 'onContinue'");
    // The continue field is declared as a plain View, so it is stored without a cast.
    target.mContinueButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinue();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mTimerView = null;
    target.mResendButton = null;
    target.mSmsCodeView = null;
    target.mContinueButton = null;
  }
}
