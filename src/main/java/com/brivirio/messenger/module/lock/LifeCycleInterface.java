/*
 * Callbacks that BasePinLockActivity fires on every resume and pause.
 */
package com.brivirio.messenger.module.lock;

import android.app.Activity;

public interface LifeCycleInterface {
    public void onActivityResumed(Activity activity);

    public void onActivityPaused(Activity activity);
}
