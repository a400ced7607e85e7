/*
 * Presents the terms in a scroll-tracking web view and keeps Accept disabled until the user has
 * scrolled close to the end. Accepting moves the sign-in activity on to phone entry, and declining
 * finishes the activity. A progress bar is visible while the page is still loading.
 */
package com.brivirio.messenger.module.signin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.ScrollableWebView;
import com.brivirio.messenger.common.ui.base.BaseFragment;

public class TermsFragment extends BaseFragment {

    @Bind(R.id.webView)
    ScrollableWebView mWebView;

    @Bind(R.id.progressBar)
    View mProgressBar;

    @Bind(R.id.acceptButton)
    Button mAcceptButton;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms, container, false);
        ButterKnife.bind(this, view);
        // Disabled before any scroll can arrive; nothing in this class disables it again once it
        // has been enabled.
        mAcceptButton.setEnabled(false);

        // Accept becomes available once the user has scrolled near the end of the terms
        mWebView.setOnScrollChangedCallback(new ScrollableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                int webViewHeight = mWebView.getContentHeight();
                float density = getResources().getDisplayMetrics().density;
                // getContentHeight is in CSS pixels, so it is scaled by density and then cut to
                // 93%. Example: 2000 at density 2.0 gives 4000 and then 3720, so a 1000 px tall
                // view enables Accept once scrollY reaches 2720.
                webViewHeight = (int) (Math.floor(webViewHeight * density) * .93f);
                if (mWebView.getScrollY() + mWebView.getHeight() >= webViewHeight)
                    mAcceptButton.setEnabled(true);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100, and the bar stays visible until loading reports
                // 100.
                if (newProgress < 100)
                    mProgressBar.setVisibility(View.VISIBLE);
                else
                    mProgressBar.setVisibility(View.GONE);
            }
        });

        String url = "file:///android_asset/" + getString(R.string.terms_and_conditions_file);
        mWebView.loadUrl(url);
        return view;
    }

    @Override
    public void onDetach() {
        // Drops the scroll callback, which refers to this fragment's button, so scrolling no
        // longer reaches it after detach.
        mWebView.setOnScrollChangedCallback(null);
        super.onDetach();
    }

    @OnClick(R.id.declineButton)
    protected void onDeclineClick() {
        // Declining closes the whole sign-in activity rather than going back a step.
        getActivity().finish();
    }

    @OnClick(R.id.acceptButton)
    protected void onAcceptClick() {
        ((SignInActivity) getActivity()).switchContent(new SignInPhoneFragment(), false);
    }
}
