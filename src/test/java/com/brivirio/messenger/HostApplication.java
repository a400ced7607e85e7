/*
 * Runs ahead of BriviRioApplication's own start. It first ends the previous test's connection and
 * empties the static singletons by reflection. It then registers the host's providers, billing
 * service, activities, sensor and media player with Robolectric's shadows and points the JVM at a
 * trust store. Only after all that does it call super.onCreate, so the app starts against fresh
 * singletons and finds everything registered.
 */
package com.brivirio.messenger;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.ContactsContract;

import com.facebook.soloader.SoLoader;

import host.billing.PlayBillingService;
import host.contacts.PhoneBookProvider;
import host.media.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * The manifest's Application as Robolectric hosts it (robolectric.properties names it). The JVM has
 * no folder of the app's native libraries, so SoLoader, which Fresco starts, is put in its test mode
 * first. Robolectric runs every test in one process, so the process-wide CoreService, job manager and its
 * cached schedulers are dropped, and the previous test's connection ended, to start each test as a new process would. The device's phone book, a host, is the stand-in
 * PhoneBookProvider (stubs/), its media store the stand-in MediaStoreProvider (stubs/); its media player plays every sound, the app's ringtones among them;
 * it has an accelerometer, which the shake detector listens to, and it trusts the local stand-ins'
 * certificates (stubs/tls) besides the JVM's authorities, as it would trust the real hosts' (the
 * app reaches sticker files and the web media hosts with the platform's trust). Its Play Store
 * billing service is the stand-in PlayBillingService (stubs/); its camera app and Play services'
 * place picker are the stand-ins VideoCaptureActivity and PlacePickerActivity (stubs/).
 * Everything else is BriviRioApplication's own start.
 */
public class HostApplication extends BriviRioApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        try {
            // The connection is ended while sCoreService still holds the previous test's service;
            // clearing the fields first would lose the only reference to it.
            endPreviousConnection();
            for (Field singleton : new Field[]{BriviRioApplication.class.getDeclaredField("sCoreService"),
                    com.evernote.android.job.JobManager.class.getDeclaredField("instance")}) {
                singleton.setAccessible(true);
                // Both are static fields, so null serves as the target object as well as the new
                // value.
                singleton.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // If either field is missing, the whole start fails instead of carrying over state.
            throw new IllegalStateException(e);
        }
        for (com.evernote.android.job.JobApi api : com.evernote.android.job.JobApi.values()) {
            // Drops every job API's cached proxy as well, since it was built in the previous test.
            api.invalidateCachedProxy();
        }
        // Every media source reports a 500 ms duration and no preparation delay, so any sound can
        // be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Registered under the platform authorities, so queries for contacts and the media store
        // reach these providers.
        Robolectric.buildContentProvider(PhoneBookProvider.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(android.provider.MediaStore.AUTHORITY);
        trustStandIns();
        // Without this registration the sensor manager would offer no accelerometer to listen to.
        Shadows.shadowOf((SensorManager) getSystemService(SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Binding an intent with the billing action and package connects to this component and is
        // handed the new PlayBillingService object as its binder.
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new android.content.Intent(PlayBillingService.ACTION_BIND).setPackage(PlayBillingService.PACKAGE),
                new android.content.ComponentName(PlayBillingService.PACKAGE, PlayBillingService.class.getName()), new PlayBillingService(this));
        // Each row is action, package and activity class.
        for (String[] app : new String[][]{{android.provider.MediaStore.ACTION_VIDEO_CAPTURE, "com.android.camera", host.media.VideoCaptureActivity.class.getName()},
                {com.google.android.gms.location.places.ui.PlacePicker.ACTION_PICK_PLACE, "com.google.android.gms", host.location.PlacePickerActivity.class.getName()}}) {
            android.content.ComponentName component = new android.content.ComponentName(app[1], app[2]);
            Shadows.shadowOf(getPackageManager()).addActivityIfNotPresent(component);
            android.content.IntentFilter filter = new android.content.IntentFilter(app[0]);
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // The filter carries the DEFAULT category because implicit activity starts require it;
            // without it the intent would not resolve to the activity.
            Shadows.shadowOf(getPackageManager()).addIntentFilterForActivity(component, filter);
        }
        // Called last so the app's own start sees everything set up above.
        super.onCreate();
    }

    /**
     * The previous test's process is gone, and with it its connection: its socket closes without a closing stream and
     * its reconnection manager stops, as after the app's own closing on purpose.
     */
    private static void endPreviousConnection() throws ReflectiveOperationException {
        Field core = BriviRioApplication.class.getDeclaredField("sCoreService");
        core.setAccessible(true);
        com.brivirio.messenger.core.CoreService previous = (com.brivirio.messenger.core.CoreService) core.get(null);
        // Nothing to end on the first start, or when the previous service never created a client.
        if (previous == null || previous.getXmppClient() == null) {
            return;
        }
        Field field = com.brivirio.messenger.core.XmppClient.class.getDeclaredField("mConnection");
        field.setAccessible(true);
        org.jivesoftware.smack.tcp.XMPPTCPConnection connection = (org.jivesoftware.smack.tcp.XMPPTCPConnection) field.get(previous.getXmppClient());
        // Drops the socket at once without sending a closing stream.
        connection.instantShutdown();
        Field done = org.jivesoftware.smack.CustomReconnectionManager.class.getDeclaredField("mDone");
        done.setAccessible(true);
        // The reconnection manager is looked up per connection and marked done, so it stops trying
        // to reconnect the dropped socket.
        done.set(org.jivesoftware.smack.CustomReconnectionManager.getInstanceFor(connection), true);
    }

    private static void trustStandIns() {
        // Runs once per JVM: once the property is set, by this method or from outside, later
        // starts keep that store.
        if (System.getProperty("javax.net.ssl.trustStore") != null) {
            return;
        }
        try {
            char[] password = "changeit".toCharArray();
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            // Starts from the JVM's own authorities, so hosts trusted by default stay trusted.
            try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
                trust.load(in, password);
            }
            for (String name : new String[]{"server", "media"}) {
                try (InputStream in = new FileInputStream("stubs/tls/" + name + ".crt")) {
                    // Certificate files are read relative to the working directory, each under its
                    // own alias; a missing file fails the start.
                    trust.setCertificateEntry("stand-in " + name, CertificateFactory.getInstance("X.509").generateCertificate(in));
                }
            }
            // a file of this JVM's own: the other party's JVM writes its store at the same time
            File file = File.createTempFile("device-truststore", ".jks");
            // The temporary store is removed when the JVM exits.
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, password);
            }
            System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // The path is set last because it is also the marker checked at the top; setting it
            // earlier could leave a half-configured store in effect.
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
