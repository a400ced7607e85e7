/*
 * Shows one string, passed in through an intent extra, in a text view. startFor stores the string
 * under a private key and launches the activity; onCreate inflates the layout, binds mText, then
 * reads the same key back and displays it.
 */
package com.brivirio.messenger.module.develop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;

public class DebugActivity extends BaseActivity {
    private static final String ARG_KEY_DEBUG_INFO = "ARG_KEY_DEBUG_INFO";

    public static void startFor(Context context, String debugInfo) {
        Intent intent = new Intent(context, DebugActivity.class);
        intent.putExtra(ARG_KEY_DEBUG_INFO, debugInfo);
        context.startActivity(intent);
    }

    @Bind(R.id.text)
    protected TextView mText;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);
        // Binding has to follow setContentView because the view is looked up in the inflated
        // layout; mText is null before this.
        ButterKnife.bind(this);

        Intent intent = getIntent();
        String debugInfo = intent.getStringExtra(ARG_KEY_DEBUG_INFO);
        mText.setText(debugInfo);
    }
}
