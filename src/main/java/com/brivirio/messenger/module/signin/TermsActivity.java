/*
 * Shows the terms and conditions in a WebView by loading a bundled HTML asset chosen by the app's
 * current language.
 */
package com.brivirio.messenger.module.signin;

import android.os.Bundle;
import android.webkit.WebView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.localization.Language;

public class TermsActivity extends BaseActivity {

    @Bind(R.id.webView)
    WebView mWebView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(getString(R.string.welcome_terms_and_conditions));
        Language applicationLanguage = getCoreService().getLanguageManager().getCurrentLanguage();
        String termsFile = "terms.html";
        // Only German has its own file; any other language, compared by short locale name, falls
        // back to terms.html.
        if (applicationLanguage.getShortLocaleName().equals(Language.DE.getShortLocaleName()))
            termsFile = "terms_de.html";
        String url = "file:///android_asset/" + termsFile;
        mWebView.loadUrl(url);
    }
}
