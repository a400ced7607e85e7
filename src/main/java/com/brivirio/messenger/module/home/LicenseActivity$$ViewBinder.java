/*
 * Binds LicenseActivity's web view and progress bar by resource id and clears both fields on
 * unbind.
 */
package com.brivirio.messenger.module.home;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class LicenseActivity$$ViewBinder<T extends com.brivirio.messenger.module.home.LicenseActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
        target.mWebView = finder.<WebView>castView(view, R.id.webView, "field 'mWebView'");
        view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        // The progress bar stays a plain View with no cast, since the activity only changes its
        // visibility.
        target.mProgressBar = view;
    }

    @Override public void unbind(T target) {
        target.mWebView = null;
        target.mProgressBar = null;
    }
}
