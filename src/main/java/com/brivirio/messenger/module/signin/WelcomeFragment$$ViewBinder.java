/*
 * Binds WelcomeFragment's continue view and terms text and wires a tap on the terms text to
 * onTermsClick. unbind nulls both fields. The continue view gets no listener here, because the
 * fragment attaches its own.
 */
package com.brivirio.messenger.module.signin;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class WelcomeFragment$$ViewBinder<T extends com.brivirio.messenger.module.signin.WelcomeFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.continueButton, "field 'mContinueButton'");
    // Declared as a plain View, so it is stored without a cast.
    target.mContinueButton = view;
    view = finder.findRequiredView(source, R.id.terms, "field 'terms' and method 'onTermsClick'");
    target.terms = (TextView) finder.castView(view, R.id.terms, "field 'terms'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermsClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mContinueButton = null;
    target.terms = null;
  }
}
