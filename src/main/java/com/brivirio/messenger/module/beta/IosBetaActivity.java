/*
 * Shows a block of text that the user can copy or share. onCreate inflates the layout, binds
 * mCopyableText and turns the web, email, phone and map addresses in it into links. Tapping the
 * text puts its current content on the clipboard and shows a short toast, and the share control
 * sends the same text through a plain-text ACTION_SEND intent.
 */
package com.brivirio.messenger.module.beta;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;

public class IosBetaActivity extends BaseActivity {

    @Bind(R.id.copyableText)
    protected TextView mCopyableText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ios_beta);
        initActionBar(true);
        ButterKnife.bind(this);
        setTitle(R.string.ios_beta_phase);

        // This runs after ButterKnife.bind because mCopyableText is null until then.
        Linkify.addLinks(mCopyableText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
    }

    @OnClick(R.id.copyableText)
    protected void copyableClick() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(mCopyableText.getText().toString());
        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    @OnClick(R.id.share)
    protected void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mCopyableText.getText().toString());
        sendIntent.setType("text/plain");
        // The intent names no target component, so the system chooses which app handles the send.
        startActivity(sendIntent);
    }
}
