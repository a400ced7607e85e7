/*
 * Base activity for screens that take part in PIN locking. It reports each resume and pause to one
 * process-wide LifeCycleInterface listener, installed through the static setter. It finishes
 * itself when a local broadcast with PinActivity.ACTION_CANCEL arrives. Before the superclass
 * builds the window, it swaps the manifest theme for a business variant when the core service
 * reports the BUSINESSV2 design. The receiver is registered in onCreate and unregistered in
 * onDestroy, so every live instance behind a cancelled PIN screen finishes together.
 */
package com.brivirio.messenger.module.lock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.core.CoreService;

import org.slf4j.Logger;

public class BasePinLockActivity extends AppCompatActivity {

    protected final Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());
    /**
     * Static, so one listener serves every instance and outlives any single activity; while it is
     * null, resume and pause are not reported.
     */
    private static LifeCycleInterface sLifecycleListener;
    /**
     * Every live subclass instance holds one of these, so a single cancel broadcast finishes them
     * all.
     */
    private final BroadcastReceiver mPinCancelledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Replaces any earlier listener; passing null stops the resume and pause callbacks.
     */
    public static void setsLifecycleListener(LifeCycleInterface sLifecycleListener) {
        if (BasePinLockActivity.sLifecycleListener != null) {
            BasePinLockActivity.sLifecycleListener = null;
        }
        BasePinLockActivity.sLifecycleListener = sLifecycleListener;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is created with it. This means
        // getDesignType, and so the application's CoreService, must already be available at this
        // point.
        applyTheme(this);
        super.onCreate(savedInstanceState);
        final IntentFilter cancelledFilter = new IntentFilter(PinActivity.ACTION_CANCEL);
        LocalBroadcastManager.getInstance(this).registerReceiver(mPinCancelledReceiver, cancelledFilter);
    }

    public DesignType getDesignType() {
        return getCoreService().getDesignType();
    }

    protected CoreService getCoreService() {
        return ((BriviRioApplication) getApplication()).getCoreService();
    }

    /**
     * Reads the theme declared for this activity in the manifest. A value of 0 means none was
     * found and maps to the black business theme. Each known AppTheme style maps to its Business
     * counterpart; any other theme, and every design type other than BUSINESSV2, leaves the theme
     * unchanged.
     */
    public void applyTheme(Activity activity) {
        DesignType designType = getDesignType();
        int themeInActivity = 0;
        try {
            themeInActivity = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        switch (designType) {
            case BUSINESSV2:
                if (themeInActivity == 0) {
                    activity.setTheme(R.style.Business_AppTheme_NoActionBar_Black);
                } else if (themeInActivity == R.style.AppTheme_NoActionBar) {
                    activity.setTheme(R.style.Business_AppTheme_NoActionBar);
                } else if (themeInActivity == R.style.AppTheme_NoActionBar_Black) {
                    activity.setTheme(R.style.Business_AppTheme_NoActionBar_Black);
                } else if (themeInActivity == R.style.AppTheme_NoActionBar_Archive) {
                    activity.setTheme(R.style.Business_AppTheme_NoActionBar_Archive);
                } else if (themeInActivity == R.style.AppTheme_NoActionBar_White) {
                    activity.setTheme(R.style.Business_AppTheme_NoActionBar_White);
                } else if (themeInActivity == R.style.AppTheme_NoActionBar_Transparent) {
                    activity.setTheme(R.style.Business_AppTheme_NoActionBar_Transparent);
                } else if (themeInActivity ==
                        R.style.AppTheme_NoActionBar_Transparent_WithToolbarBg) {
                    activity.setTheme(R.style.Business_AppTheme_NoActionBar_Transparent_WithToolbarBg);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // The listener is told before super.onResume, so it can launch the PIN screen while this
        // activity is still resuming.
        if (sLifecycleListener != null) {
            sLifecycleListener.onActivityResumed(this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The listener records the pause before the superclass handles it.
        if (sLifecycleListener != null) {
            sLifecycleListener.onActivityPaused(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPinCancelledReceiver);
    }
}
