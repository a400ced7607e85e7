/*
 * Acts as a pass-through screen opened with a bubble id extra. It shows the splash layout and runs
 * a version check, then opens the chat for that bubble or falls back to MainActivity, and it
 * finishes itself on every path. When a forced update is pending, onCreate turns off auto-connect
 * and skips the tag-sending step.
 */
package com.brivirio.messenger.module.quickchat;

import android.content.Intent;
import android.os.Bundle;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.UpdateManager;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.main.MainActivity;

public class QuickChatActivity extends BaseActivity {
    public static final String INTENT_ARG_BUBBLE = "bubble_id_to_open";
    private UpdateManager mUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mUpdateManager = getCoreService().getUpdateManager();
        if (mUpdateManager.isForceUpdate()) {
            setIsNeedAutoConnect(false);
        } else {
            // onesignal integration
            ((BriviRioApplication) getApplication()).oneSignalSendTag();
        }
    }

    @Override
    protected boolean isNeedShowUpdateAtThisScreen() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUpdateManager.checkVersion(true);

        // getLongExtra returns -1 when the extra is absent, and that value means no bubble was
        // given, so the activity just closes.
        Long bubbleId = getIntent().getLongExtra(INTENT_ARG_BUBBLE, -1);
        if(bubbleId != -1 ) {
            Bubble bubble = getCoreService().getBubbleManager().load(bubbleId);
            if(bubble == null) {
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(0, 0);
                finish();
            }else {
                // refresh or building the chat intent can throw. Any exception sends the user to
                // MainActivity instead, with transitions turned off so the hand-off is not
                // animated.
                try {
                    bubble.refresh();
                    startActivity(BaseChatActivity.prepareFor(this, bubble));
                } catch (Exception e) {
                    startActivity(new Intent(this, MainActivity.class));
                    overridePendingTransition(0, 0);
                    finish();
                }

            }
            finish();
        }else {
            finish();
        }
    }
}
