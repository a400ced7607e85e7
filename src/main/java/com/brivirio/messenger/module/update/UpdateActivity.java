/*
 * Shows an update prompt built from the intent extras that prepareFor sets. A forced update offers
 * update or no, where no closes the task's activities and ends the process, while an optional
 * update offers update or later. The update button opens the market through UpdateUtil, and back
 * is ignored so the user has to pick a button. A static flag is set in onStart and cleared in
 * onPause, and other code reads it through isDisplaying().
 */
package com.brivirio.messenger.module.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;

import java.text.MessageFormat;

public class UpdateActivity extends BaseActivity {

    private static final String EXTRA_INTENT_KEY_FORCE_UPDATE = "force_update";
    private static final String EXTRA_INTENT_KEY_NEW_VERSION = "new_version";

    /**
     * Returns the intent without starting it, so the caller decides how to launch it; newVersion
     * ends up in the displayed message.
     */
    public static Intent prepareFor(final Context context, boolean forceUpdate, String newVersion) {
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra(EXTRA_INTENT_KEY_FORCE_UPDATE, forceUpdate);
        intent.putExtra(EXTRA_INTENT_KEY_NEW_VERSION, newVersion);
        return intent;
    }

    /**
     * Static and volatile, so isDisplaying() reads one value shared across instances and threads.
     * It turns false in onPause, not onStop, so a partly covered but still started screen reports
     * false.
     */
    private static volatile boolean mIsDisplaying = false;

    @Bind(R.id.messageLabel)
    TextView messageLabel;

    @Bind(R.id.buttonYes)
    Button buttonYes;

    @Bind(R.id.buttonNo)
    Button buttonNo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        ButterKnife.bind(this);


        setIsNeedAutoConnect(false);


        getCoreService().getUpdateManager().checkVersion(false);
        // Missing extras fall back to an optional update and a null newVersion, which
        // MessageFormat renders as "null".
        boolean forceUpdate = getIntent().getBooleanExtra(EXTRA_INTENT_KEY_FORCE_UPDATE, false);
        String newVersion = getIntent().getStringExtra(EXTRA_INTENT_KEY_NEW_VERSION);

        if (forceUpdate) {
            // The first argument is the fixed version string and the second is newVersion, filling
            // whatever {0} and {1} the pattern holds.
            messageLabel.setText(MessageFormat.format(getString(R.string.update_force_message_pattern), "1.4.358", newVersion));

            buttonNo.setText(R.string.no);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // finishAffinity closes this task's activities first, and then System.exit
                    // ends the process so the app does not carry on without the update.
                    finishAffinity();
                    System.exit(0);
                }
            });

        } else {

            messageLabel.setText(MessageFormat.format(getString(R.string.update_not_force_message_pattern), "1.4.358", newVersion));

            buttonNo.setText(R.string.later);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }


        buttonYes.setText(R.string.update);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateUtil.openMarket(UpdateActivity.this);
            }
        });
    }

    /**
     * Back is swallowed so the prompt can only be left through its buttons.
     */
    @Override
    public void onBackPressed() {
        // do nothing;
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsDisplaying = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsDisplaying = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // This drops the anonymous listeners, which each keep a reference to this activity.
        buttonYes.setOnClickListener(null);
        buttonNo.setOnClickListener(null);
    }


    @Override
    protected boolean isNeedShowUpdateAtThisScreen() {
        return false;
    }

    public static boolean isDisplaying() {
        return mIsDisplaying;
    }

}
