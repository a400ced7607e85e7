/*
 * Shows the backup settings screen: it inflates the backup settings layout, binds annotated views,
 * sets up the action bar and sets the backup title.
 */
package com.brivirio.messenger.module.backup;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;

public class BackupSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_backup);
        // Binding runs after setContentView so that the views it looks up already exist in the
        // inflated layout.
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_backup);
    }

}
