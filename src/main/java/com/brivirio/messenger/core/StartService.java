/*
 * Unbindable service whose creation only makes the application build its core service, so starting
 * it is a way to bring the core up; onBind returns null.
 */
package com.brivirio.messenger.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brivirio.messenger.BriviRioApplication;

public class StartService extends Service {

    public StartService() {
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, StartService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ((BriviRioApplication) getApplication()).getCoreService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
