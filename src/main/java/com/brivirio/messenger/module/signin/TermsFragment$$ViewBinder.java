/*
 * Connects TermsFragment's web view, progress bar and accept button to its fields and routes taps
 * on accept and decline to onAcceptClick and onDeclineClick. Every view is looked up as required,
 * and typed fields are cast to their declared types. unbind nulls the three fields.
 */
package com.brivirio.messenger.module.signin;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.ScrollableWebView;

public class TermsFragment$$ViewBinder<T extends com.brivirio.messenger.module.signin.TermsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
    target.mWebView = (ScrollableWebView) finder.castView(view, R.id.webView, "field 'mWebView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    // The progress bar field is declared as a plain View, so it is stored without a cast.
    target.mProgressBar = view;
    view = finder.findRequiredView(source, R.id.acceptButton, "field 'mAcceptButton' and method 'onAcceptClick'");
    target.mAcceptButton = (Button) finder.castView(view, R.id.acceptButton, "field 'mAcceptButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcceptClick();
      }
    });
    // Decline gets only a click listener and no field, which is why unbind has nothing to clear
    // for it.
    view = finder.findRequiredView(source, R.id.declineButton, "method 'onDeclineClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeclineClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mWebView = null;
    target.mProgressBar = null;
    target.mAcceptButton = null;
  }
}
