/*
 * Base activity for settings screens. onCreate fetches the shared SettingsHelperPref from the
 * application. Subclasses then call initSettingsCompound to tie a compound item view to a stored
 * boolean, or openActivity to start another screen.
 */
package com.brivirio.messenger.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.base.BaseActivity;

public class BaseSettingsActivity extends BaseActivity {

    protected SettingsHelperPref mSettingsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsHelper = BriviRioApplication.getInstance().getSettingsHelperPref();
    }

    /**
     * Call this only after onCreate, because mSettingsHelper is null until then. The view starts
     * at the stored value, or defaultValue if none is stored, and each toggle writes straight back
     * under the same key.
     */
    protected void initSettingsCompound(SettingsCompoundItemView view, final String key, Boolean defaultValue) {
        view.setChecked(mSettingsHelper.getSetting(key, defaultValue));
        view.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsHelper.setSetting(key, isChecked);
            }
        });
    }

    /**
     * Starts the given activity class with a plain explicit Intent that carries no extras.
     */
    protected void openActivity(Class<?> aClass) {
        startActivity(new Intent(this, aClass));
    }
}
