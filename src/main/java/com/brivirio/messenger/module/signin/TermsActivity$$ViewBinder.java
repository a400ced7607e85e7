/*
 * Binds TermsActivity's WebView field by id through ButterKnife, which fails if the view is
 * missing or of another type, and nulls that field on unbind.
 */
package com.brivirio.messenger.module.signin;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class TermsActivity$$ViewBinder<T extends com.brivirio.messenger.module.signin.TermsActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
    target.mWebView = (WebView) finder.castView(view, R.id.webView, "field 'mWebView'");
  }

  @Override
  public void unbind(T target) {
    target.mWebView = null;
  }
}
