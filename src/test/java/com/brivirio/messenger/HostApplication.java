package com.brivirio.messenger;

import android.provider.ContactsContract;

import com.facebook.soloader.SoLoader;

import host.billing.PlayBillingService;
import host.contacts.PhoneBookProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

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
 * first. Robolectric runs every test in one process, so the process-wide CoreService is dropped to
 * start each test as a new process would. The device's phone book, a host, is the stand-in
 * PhoneBookProvider (stubs/); its media player plays every sound, the app's ringtones among them.
 * Its Play Store billing service is the stand-in PlayBillingService (stubs/).
 * Its CA store trusts the local servers' certificate (stubs/tls) beside the JDK's CAs, as a device
 * trusts the public CA of a host that the app reaches with the platform's trust (sticker files).
 * Everything else is BriviRioApplication's own start.
 */
public class HostApplication extends BriviRioApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        trustLocalServers();
        try {
            Field coreService = BriviRioApplication.class.getDeclaredField("sCoreService");
            coreService.setAccessible(true);
            coreService.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Robolectric.buildContentProvider(PhoneBookProvider.class).create(ContactsContract.AUTHORITY);
        org.robolectric.Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new android.content.Intent(PlayBillingService.ACTION_BIND).setPackage(PlayBillingService.PACKAGE),
                new android.content.ComponentName(PlayBillingService.PACKAGE, PlayBillingService.class.getName()), new PlayBillingService(this));
        super.onCreate();
    }

    private static void trustLocalServers() {
        if (System.getProperty("javax.net.ssl.trustStore") != null) {
            return;
        }
        try {
            KeyStore store = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
            try (InputStream in = new FileInputStream("stubs/tls/server.crt")) {
                store.setCertificateEntry("messenger.example", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            File file = File.createTempFile("device-ca", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "device".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "device");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
