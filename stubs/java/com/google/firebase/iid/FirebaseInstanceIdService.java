// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService, which no served firebase-iid
// still has, written from the callers in this tree: only the members they use.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service whose subclass is told when the instance ID token changes. Started with any intent, it
 * calls onTokenRefresh once and stops itself.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
