/*
 * Screen that only shows the background picker layout; the layout defines everything it displays.
 */
package com.brivirio.messenger.module.chat;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;

public class BackgroundPickerActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No other setup happens here, so the screen's content and behavior come from the layout
        // alone.
        setContentView(R.layout.activity_background_picker);

    }
}
