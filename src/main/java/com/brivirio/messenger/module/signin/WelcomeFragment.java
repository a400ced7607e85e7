/*
 * Shows the welcome screen. Continue replaces it with TermsFragment inside the sign-in activity,
 * and the underlined terms text opens the full terms in TermsActivity.
 */
package com.brivirio.messenger.module.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseFragment;

public class WelcomeFragment extends BaseFragment {

    @Bind(R.id.terms)
    TextView terms;
    @Bind(R.id.continueButton)
    View mContinueButton;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        ButterKnife.bind(this, view);

        // Continue has no @OnClick, so its listener is set here, sending the user to the terms
        // step that must be accepted before phone entry.
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SignInActivity) getActivity()).switchContent(new TermsFragment(), false);
            }
        });
        SpannableString content = new SpannableString(getString(R.string.welcome_terms_and_conditions));
        // The underline covers the whole string, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        terms.setText(content);
        return view;
    }

    @OnClick(R.id.terms)
    protected void onTermsClick() {
        // Opens the terms in their own activity, which has no accept or decline buttons.
        startActivity(new Intent(getContext(), TermsActivity.class));
    }
}
