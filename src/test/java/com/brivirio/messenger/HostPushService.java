/*
 * Stands in for FirebaseInstanceId. getInstance builds an instance without running its
 * constructor, and getToken on any instance returns the one static token. The token is null until
 * refreshToken makes a random one. refreshToken then finds the app's service for the
 * INSTANCE_ID_EVENT action and runs it through create, startCommand and destroy on the calling
 * thread, so the app has handled the new token by the time the method returns. The resetter clears
 * the token between tests.
 */
package com.brivirio.messenger;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * The device's push service (Google's services on a phone), a host that the test device does not
 * have: in the place of the library's FirebaseInstanceId, which reaches it through a FirebaseApp
 * that this build does not initialise, it hands the app the token it made for this install. When
 * it makes a new one ({@link #refreshToken()}) it starts the app's service of the
 * INSTANCE_ID_EVENT action, as the device does.
 */
@Implements(FirebaseInstanceId.class)
public class HostPushService {

    /**
     * Shared by every instance and cleared by reset.
     */
    private static String sToken;

    /** The library's instance without its own start, which needs the FirebaseApp; its shadow is this. */
    @Implementation
    protected static FirebaseInstanceId getInstance() throws ReflectiveOperationException {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates the object without running any constructor of
        // FirebaseInstanceId.
        Object instance = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), FirebaseInstanceId.class);
        // Calls the class's $$robo$init on the new object before it is handed out.
        Method init = FirebaseInstanceId.class.getDeclaredMethod("$$robo$init");
        init.setAccessible(true);
        init.invoke(instance);
        return (FirebaseInstanceId) instance;
    }

    @Implementation
    protected String getToken() {
        // Null until refreshToken has run in this test.
        return sToken;
    }

    /** Makes a new token for this install and tells the app, starting the service that takes the event. */
    public static String refreshToken() {
        sToken = "push-" + UUID.randomUUID();
        BriviRioApplication app = BriviRioApplication.getInstance();
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // Only services of the app's own package are considered, because the intent was given that
        // package.
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        try {
            // The service is built with the event intent and taken through its whole life at once:
            // start flags 0, start id 1.
            Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(android.app.Service.class), event)
                    .create().startCommand(0, 1).destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return sToken;
    }

    @Resetter
    public static void reset() {
        sToken = null;
    }
}
