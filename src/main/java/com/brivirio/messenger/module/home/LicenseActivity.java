/*
 * Shows the bundled licenses page from the app assets in a WebView, with the action bar and a
 * license title, and hides the progress bar once loading reaches 100 percent.
 */
package com.brivirio.messenger.module.home;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;

public class LicenseActivity extends BaseActivity {

    @Bind(R.id.webView) WebView mWebView;
    @Bind(R.id.progressBar) View mProgressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence);
        initActionBar(true);
        // Binding comes after setContentView, since the views must already be inflated for their
        // ids to be found.
        ButterKnife.bind(this);
        setTitle(R.string.license);

        // The chrome client is set before loadUrl so progress updates from the first load reach
        // it.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 로딩 중에만 진행 표시줄을 보인다
                if (newProgress < 100) {
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
        // loadUrl은 웹뷰에 웹페이지를 로딩할때 사용합니다.
        mWebView.loadUrl("file:///android_asset/licenses.html");
    }
}
